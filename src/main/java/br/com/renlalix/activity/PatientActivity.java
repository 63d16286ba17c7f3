/*
 * Creates or edits one patient's name, phone, gender, birth date, colour and list of dose times,
 * which are shown through PatientTimeAdapter. The launching intent's is_editing flag picks the
 * mode: edit mode fills the form from a serialized Patient, and new mode starts blank with default
 * times. Times are added or edited in PatientTimeActivity with startActivityForResult and merged
 * back in onActivityResult. Saving writes the patient, then writes each time linked to it, and
 * returns the patient as the result. Two confirmation dialogs share one click handler, and
 * tutorial dialogs open one another when cancelled.
 */
package br.com.renlalix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import br.com.renlalix.R;
import br.com.renlalix.adapter.PatientTimeAdapter;
import br.com.renlalix.model.Patient;
import br.com.renlalix.model.PatientTime;
import br.com.renlalix.picker.AlertDialog;
import br.com.renlalix.picker.PickerColorsView;
import br.com.renlalix.picker.PickerDateDialog;
import br.com.renlalix.picker.PickerDialog;
import br.com.renlalix.util.Tutorial;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The activity is the listener for its own pickers, dialogs, time rows and next button, so several
 * callbacks below tell their sources apart by object identity or view id.
 */
public class PatientActivity extends BaseActivity implements PickerDialog.OnItemSelectedListener,DialogInterface.OnClickListener,
        PatientTimeAdapter.OnPatientTimeListener,DialogInterface.OnCancelListener,View.OnClickListener{

    TextView patientName;
    TextView patientPhone;
    TextView patientBirthday;
    Patient patient;
    PickerDateDialog dateBirthday;
    AlertDialog deleteTimeDialog;
    PatientTimeAdapter adapter;
    PickerColorsView pickerColorView;

    public static final String PATIENT_PARAM = "patient";
    public static final String PATIENT_POSITION_PARAM = "patient_position";
    public static final String PATIENT_DELETED = "patient_deleted";

    /**
     * REQUEST_EDIT_TIME and REQUEST_NEW_TIME are the codes matched in onActivityResult to merge a
     * returned time back into the list.
     */
    public static final int REQUEST_EDIT_TIME = 1000;
    public static final int REQUEST_NEW_TIME = 1001;
    public static final int REQUEST_EDIT_PATIENT = 1003;

    /**
     * Index of the time row awaiting delete confirmation; onDeleteClick sets it, the positive
     * button reads it, and it is reset to -1 afterwards.
     */
    int deleteItemPosition;
    AlertDialog deleteDialog;

    int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_patient_title);
        trackScreen(R.string.activity_patient_title);
        setContentView(R.layout.activity_patient);
        patientName = (TextView)findViewById(R.id.patient_name);
        patientPhone = (TextView)findViewById(R.id.patient_phone);
        patientBirthday = (TextView)findViewById(R.id.patient_birth_day);
        pickerColorView = (PickerColorsView)findViewById(R.id.colors_picker);

        findViewById(R.id.next_btn).setOnClickListener(this);

        deleteTimeDialog = new AlertDialog(this,R.string.patient_time_delete_title);
        deleteTimeDialog.setNegativeButton(R.string.no, this);
        deleteTimeDialog.setPositiveButton(R.string.yes,this);

        deleteDialog = new AlertDialog(this,R.string.patient_delete_title);
        deleteDialog.setNegativeButton(R.string.no,this);
        deleteDialog.setPositiveButton(R.string.yes,this);

        // This must run before either branch below, because both branches call
        // dateBirthday.setValue on the picker it creates.
        configureBirthDay();
        if(getIntent().getBooleanExtra("is_editing", false)) {
            patient = (Patient)getIntent().getSerializableExtra(PATIENT_PARAM);

            // In edit mode the picker opens on the stored birth date, and the field shows that
            // date already formatted.
            dateBirthday.setValue(patient.birthDate);
            patientBirthday.setText(patient.getBirhDateFormated(this));

            patientName.setText(patient.name);
            patientPhone.setText(patient.phone);
            // The gender is restored by matching the stored text against the radio button labels.
            setGender(patient.gender);
            pickerColorView.setSelectedColor(patient.colorBg);
            adapter = new PatientTimeAdapter(this,patient.getTimes());
            // Defaults to -1 when the caller gives no position; the value rides back to the caller
            // inside the reused intent on save.
            position = getIntent().getIntExtra(PATIENT_POSITION_PARAM,-1);
        } else {
            patient = new Patient();
            // The picker opens on 1 January 1980, but birthDate stays null.
            // isValid therefore fails until the user actually picks a date.
            Calendar cal = Calendar.getInstance();
            cal.set(1980, Calendar.JANUARY, 1);
            dateBirthday.setValue(cal.getTime());
            patient.birthDate = null;
            patientBirthday.setText(null);
            pickerColorView.setSelectedColor(PickerColorsView.Colors.Yellow.colorBg);
            // A new patient starts with the default time list, and nothing is written to storage
            // until save succeeds.
            adapter = new PatientTimeAdapter(this,PatientTime.getDefaultPatientTimes());
        }
        // Routes row edit and delete clicks to onEditClick and onDeleteClick below.
        adapter.setListener(this);
        ((ListView)findViewById(R.id.patient_times_list)).setAdapter(adapter);

        // Starts the tutorial sequence; onCancel continues it when each tutorial dialog is
        // cancelled.
        Tutorial.PatientTime.show(this,this);
    }

    protected void configureBirthDay(){
        // The field opens the date picker instead of the keyboard
        patientBirthday.setInputType(InputType.TYPE_NULL);
        // Any touch on the field opens the date dialog, and returning true consumes the event so
        // the field itself does not react to it.
        patientBirthday.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showBirthDayDialog(v);
                return true;
            }
        });

        dateBirthday = new PickerDateDialog(this,R.string.choice_birthDate_title);
        dateBirthday.setTodayButtonVisibility(View.GONE);
        // Capping the picker at the current moment blocks birth dates in the future.
        dateBirthday.setMaxDate(new Date());
        dateBirthday.setOnItemSelectedListener(this);

        Calendar cal = Calendar.getInstance();
        cal.set(1980, Calendar.JANUARY, 1);
        dateBirthday.setValue(cal.getTime());
    }

    public void goToNewTime(View view){
        Intent intent = new Intent(this,PatientTimeActivity.class);
        // Sends a copy of the current list so PatientTimeActivity can see the existing times; the
        // adapter's list only changes when a result comes back.
        intent.putExtra("patient_times",new ArrayList(adapter.getTimes()));
        startActivityForResult(intent,REQUEST_NEW_TIME);
    }

    public void showBirthDayDialog(View view) {dateBirthday.show();}

    /**
     * The form is copied into the patient before validation, so isValid checks the current input;
     * birthDate is not read here because onItemSelected has already set it.
     */
    public void save() {
        patient.name = patientName.getText().toString();
        patient.phone = patientPhone.getText().toString();
        patient.gender = getGender();
        patient.colorBg = pickerColorView.getSelectedColorBg();
        patient.colorText = pickerColorView.getSelectedColorText();

        // The patient is saved before its times so each time can reference it when it is saved.
        if(isValid()) {
            patient.save();
            for(int i=0;i < adapter.getTimes().size();i++){
                PatientTime time = adapter.getTimes().get(i);
                time.patient = patient;
                time.save();
            }
            // The launching intent is reused as the result, so its own extras, such as is_editing
            // and the position, travel back with the patient.
            Intent data = getIntent();
            data.putExtra(PATIENT_PARAM, patient);
            setResult(RESULT_OK, data);
            // When the caller flagged this as a new-patient request, the drug search opens next in
            // add mode before this screen closes.
            if(data.getExtras().getBoolean("REQUEST_NEW_PATIENT")) {
                Intent intent = new Intent(this, DrugSearchActivity.class);
                intent.putExtra("is_adding_drug", true);
                startActivity(intent);
            }
            finish();
        } else {
            Toast.makeText(this,getText(R.string.model_is_not_valid),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Phone is optional. For a new patient birthDate stays null until a date is picked, so the
     * check fails until then.
     */
    public boolean isValid(){
        return !TextUtils.isEmpty(patient.name) && patient.gender != null &&
                patient.birthDate != null && patient.colorText != null;
    }

    /**
     * Returns the checked button's label text, so the stored gender is the displayed string; with
     * nothing checked the id is -1, findViewById finds no view and null is returned.
     */
    private String getGender() {
        RadioGroup genders = (RadioGroup) findViewById(R.id.patient_genders);
        int selectedGender = genders.getCheckedRadioButtonId();
        RadioButton gender = (RadioButton)findViewById(selectedGender);
        if(gender == null){
            return null;
        }
        return gender.getText().toString();
    }

    /**
     * Only the male label is compared; any other value, including null, checks the female button.
     */
    private void setGender(String genderDesc){
        RadioButton gender = (RadioButton)findViewById(R.id.patient_male);
        if(gender.getText().toString().equals(genderDesc)){
            gender.setChecked(true);
        } else {
            ((RadioButton)findViewById(R.id.patient_female)).setChecked(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The edited time replaces the entry at the returned index, or at index 0 if the index
        // extra is missing.
        if(requestCode == REQUEST_EDIT_TIME && resultCode == RESULT_OK){
            PatientTime time = (PatientTime)data.getSerializableExtra("patient_time");
            adapter.getTimes().set(data.getIntExtra("patient_time_position",0),time);
            adapter.notifyDataSetChanged();
        }

        // A new time is appended to the end of the list.
        if(requestCode == REQUEST_NEW_TIME && resultCode == RESULT_OK){
            PatientTime time = (PatientTime)data.getSerializableExtra("patient_time");
            adapter.getTimes().add(time);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemSelected(PickerDialog<?> pickerDialog) {
        if(pickerDialog.equals(dateBirthday)){
            // The null check is there because the picker can fire before a patient object is set;
            // the birth date is recorded only when the user confirms a pick.
            if(patient != null){
                patient.birthDate = dateBirthday.getValue();
                patientBirthday.setText(patient.getBirhDateFormated(this));
            }
        }
    }

    @Override
    public void onEditClick(PatientTimeAdapter adapter, View view, int position, long id) {
        Intent intent = new Intent(this,PatientTimeActivity.class);
        intent.putExtra("is_editing", true);
        intent.putExtra("patient_times",new ArrayList(adapter.getTimes()));
        intent.putExtra("patient_time",adapter.getItem(position));
        intent.putExtra("patient_time_position",position);
        startActivityForResult(intent,REQUEST_EDIT_TIME);
    }

    @Override
    public void onDeleteClick(PatientTimeAdapter adapter, View view, int position, long id) {
        deleteItemPosition = position;
        // The message names the time being deleted, using the time's own description.
        deleteTimeDialog.setMessage(getString(R.string.patient_time_delete_message,adapter.getItem(position).getTimeDescription()));
        deleteTimeDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (dialog.equals(deleteTimeDialog)) {
                    PatientTime time = adapter.getItem(deleteItemPosition);
                    // Only times that already have a database id are deleted from storage; unsaved
                    // times such as the defaults are just dropped from the list.
                    if (time.getId() != null) time.delete();
                    adapter.getTimes().remove(deleteItemPosition);
                    deleteItemPosition = -1;
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                }else if(dialog.equals(deleteDialog)){
                    // Deleting returns a fresh intent flagged PATIENT_DELETED, so the caller can
                    // tell a deletion from a save.
                    patient.delete();
                    Intent intent = new Intent();
                    intent.putExtra(PATIENT_DELETED,true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.summary, menu);
        // A new patient has nothing to delete, so the delete item is removed unless in edit mode.
        if(!getIntent().getBooleanExtra("is_editing", false)) {
            menu.removeItem(R.id.menu_delete);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_accept:
                save();
                break;
            case R.id.menu_delete:
                // The message is the delete prompt, then a newline, then the patient's name.
                deleteDialog.setMessage(String.format("%s\n%s",getString(R.string.patient_delete_message),patient.name));
                deleteDialog.show();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Tutorials run in order PatientTime, then PatientNewTime, then PatientPhone; cancelling
        // each one shows the next, and cancelling the last ends the chain.
        if(((Tutorial.TutorialDialog)dialog).getTutorial() == Tutorial.PatientTime) {
            Tutorial.PatientNewTime.show(this, this);
        }
        if(((Tutorial.TutorialDialog)dialog).getTutorial() == Tutorial.PatientNewTime) {
            Tutorial.PatientPhone.show(this, this);
        }
    }

    @Override
    public void onClick(View v) {
        // The next button saves just as the accept menu item does.
        if(v.getId() == R.id.next_btn){
            save();
        }
    }
}
