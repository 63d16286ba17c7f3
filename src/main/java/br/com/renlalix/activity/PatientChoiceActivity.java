/*
 * Lets the user pick which stored patient a drug belongs to. Normally the chosen patient is set on
 * the PatientDrug from the intent, and PosologyActivity opens next. With is_editing it returns the
 * updated PatientDrug as its result and closes instead. With no stored patients it opens
 * PatientActivity at once and reloads the list when that returns OK.
 */
package br.com.renlalix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.adapter.PatientAdapter;
import br.com.renlalix.model.Patient;
import br.com.renlalix.model.PatientDrug;

import java.util.List;

public class PatientChoiceActivity extends BaseActivity {

    PatientAdapter adapter;
    List<Patient> patients;
    PatientDrug patientDrug;

    /**
     * Loads the PatientDrug from the intent on first use and keeps it in the field after that.
     */
    public PatientDrug getPatientDrug() {
        if(patientDrug == null){
            patientDrug = (PatientDrug)getIntent().getSerializableExtra("patient_drug");
        }
        return patientDrug;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_patient_choice_title);
        trackScreen(R.string.activity_patient_choice_title);
        setContentView(R.layout.activity_patient_choice);
        TextView drugName = (TextView) findViewById(R.id.drug_name);
        // This call also fills patientDrug, so the non-editing branch of the click handler finds
        // it set.
        drugName.setText(Html.fromHtml(getPatientDrug().drug.name));
        ListView listView = (ListView) findViewById(R.id.patient_list);
        adapter = new PatientAdapter(Patient.getPatients());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent= new Intent(PatientChoiceActivity.this,
                        PosologyActivity.class);
                // In edit mode the PatientDrug is read again from the intent, given the patient
                // and sent back as the result through the same intent.
                if(getIntent().getBooleanExtra("is_editing", false)){
                    intent = getIntent();
                    patientDrug = (PatientDrug) intent.
                            getSerializableExtra("patient_drug");
                    patientDrug.patient = adapter.getItem(position);
                    intent.putExtra("patient_drug", patientDrug);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    patientDrug.patient = adapter.getItem(position);
                    intent.putExtra("patient_drug", patientDrug);
                    startActivity(intent);
                }
            }
        });
        // With no patients there is nothing to choose, so the new-patient form opens straight
        // away.
        if(adapter.isEmpty()) {
            newPatient(null);
        }

    }

    public void newPatient(View view) {
        Intent intent = new Intent(this, PatientActivity.class);
        // Request code 1005 is matched in onActivityResult to reload the patient list.
        startActivityForResult(intent, 1005);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        if(requestCode == 1005 && resultCode == RESULT_OK) {
            // Reloads every stored patient so the newly created one appears in the list.
            adapter.changeItems(Patient.getPatients());
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
