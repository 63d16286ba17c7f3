package br.com.renlalix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import br.com.renlalix.R;
import br.com.renlalix.adapter.PatientsMangerAdapter;
import br.com.renlalix.model.Patient;
import br.com.renlalix.picker.AlertDialog;
import br.com.renlalix.util.AnalyticsEvents;

/**
 * Lists the patients for editing, deleting and adding, all through PatientActivity except the
 * delete.
 */
public class PatientsManagerActivity extends BaseActivity implements PatientsMangerAdapter.OnPatientManagerListener,
        DialogInterface.OnClickListener {

    PatientsMangerAdapter adapter;
    AlertDialog deleteDialog;

    /**
     * Row waiting for confirmation in deleteDialog.
     */
    int deleteItemPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.side_menu_manager_patients);
        trackScreen(R.string.side_menu_manager_patients);
        setContentView(R.layout.activity_patients_manager);

        adapter = new PatientsMangerAdapter(this, Patient.getPatients());
        adapter.setListener(this);
        ((ListView)findViewById(R.id.patient_list)).setAdapter(adapter);

        deleteDialog = new AlertDialog(this, R.string.patient_delete_title);
        deleteDialog.setNegativeButton(R.string.no, this);
        deleteDialog.setPositiveButton(R.string.yes, this);
    }

    public void newPatient(View view) {
        AnalyticsEvents.NewPatient.sendEvent(getApplication());
        startActivityForResult(new Intent(this, PatientActivity.class), PatientActivity.REQUEST_EDIT_PATIENT);
    }

    @Override
    public void onEditClick(PatientsMangerAdapter adapter, View v, int position, long id) {
        Intent intent = new Intent(this, PatientActivity.class);
        intent.putExtra(PatientActivity.PATIENT_PARAM, adapter.getItem(position));
        intent.putExtra("is_editing", true);
        intent.putExtra(PatientActivity.PATIENT_POSITION_PARAM, position);
        startActivityForResult(intent, PatientActivity.REQUEST_EDIT_PATIENT);
    }

    @Override
    public void onDeleteClick(PatientsMangerAdapter adapter, View v, int position, long id) {
        deleteItemPosition = position;
        deleteDialog.setMessage(String.format("%s\n%s",getString(R.string.patient_delete_message),adapter.getItem(position).name));
        deleteDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            adapter.getItem(deleteItemPosition).delete();
            adapter.changeItems(Patient.getPatients());
        }
        dialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Saved, added or deleted in PatientActivity.
        if(requestCode == PatientActivity.REQUEST_EDIT_PATIENT && resultCode == RESULT_OK) {
            adapter.changeItems(Patient.getPatients());
        }
    }
}
