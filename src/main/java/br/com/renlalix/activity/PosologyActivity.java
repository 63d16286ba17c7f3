package br.com.renlalix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import br.com.renlalix.R;
import br.com.renlalix.model.Frequency;
import br.com.renlalix.model.PatientDrug;
import br.com.renlalix.model.PatientDrugTime;
import br.com.renlalix.picker.PickerAmountDialog;
import br.com.renlalix.picker.PickerDateDialog;
import br.com.renlalix.picker.PickerDialog;
import br.com.renlalix.picker.PickerDurationDialog;
import br.com.renlalix.picker.PickerFrequencyDialog;
import br.com.renlalix.picker.PickerUnitDialog;
import br.com.renlalix.util.Tutorial;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Dose, unit, frequency, duration, start and observations of the drug sent in "patient_drug". A
 * new one goes on to its times. With "is_editing" the screen works on a clone of the given
 * version, lets drug, patient and times be changed too, and goes on to the summary.
 */
public class PosologyActivity extends BaseActivity implements PickerDialog.OnItemSelectedListener, View.OnClickListener {

    /**
     * PickerFrequencyDialog starts FrequencyActivity with this request code.
     */
    public static final int REQUEST_FREQUENCY = 1;
    public static final int REQUEST_EDIT_DRUG = 2;
    public static final int REQUEST_EDIT_PATIENT = 3;
    public static final int REQUEST_EDIT_TIMES = 4;

    PatientDrug patientDrug;
    ArrayList<PatientDrugTime> times;

    PickerAmountDialog amountDialog;
    PickerUnitDialog unitDialog;
    PickerFrequencyDialog frequencyDialog;
    PickerDurationDialog durationDialog;
    PickerDateDialog dateStartDialog;

    TextView drugName;
    TextView patientName;
    TextView amount;
    TextView unit;
    TextView frequency;
    TextView duration;
    TextView dateStart;
    TextView observations;
    TextView timesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_posology_title);
        trackScreen(R.string.activity_posology_title);
        setContentView(R.layout.activity_posology);

        drugName = (TextView) findViewById(R.id.drug_name);
        patientName = (TextView) findViewById(R.id.patient_name);
        amount = (TextView) findViewById(R.id.drug_amount);
        unit = (TextView) findViewById(R.id.drug_units);
        frequency = (TextView) findViewById(R.id.drug_frequency);
        duration = (TextView) findViewById(R.id.drug_duration);
        dateStart = (TextView) findViewById(R.id.drug_date_start);
        observations = (TextView) findViewById(R.id.observations);
        timesView = (TextView) findViewById(R.id.drug_times);
        amount.setOnClickListener(this);
        unit.setOnClickListener(this);
        frequency.setOnClickListener(this);
        duration.setOnClickListener(this);
        dateStart.setOnClickListener(this);

        // Every dialog exists before any value is set, since each value set calls onItemSelected.
        amountDialog = new PickerAmountDialog(this, R.string.posology_amount);
        frequencyDialog = new PickerFrequencyDialog(this, R.string.choice_frequency_title, this);
        durationDialog = new PickerDurationDialog(this, R.string.posology_duration);
        dateStartDialog = new PickerDateDialog(this, R.string.posology_date_start);
        amountDialog.setOnItemSelectedListener(this);
        frequencyDialog.setOnItemSelectedListener(this);
        durationDialog.setOnItemSelectedListener(this);
        dateStartDialog.setOnItemSelectedListener(this);

        if (isEditing()) {
            patientDrug = PatientDrug.clone((PatientDrug) getIntent().getSerializableExtra("patient_drug"));
            // The times are copied without their rows, so the source version keeps its own.
            times = new ArrayList<>();
            for (PatientDrugTime time : (List<PatientDrugTime>) getIntent().getSerializableExtra("patient_drug_times")) {
                times.add(time.clone());
            }
            timesView.setText(TextUtils.join(", ", times));
            findViewById(R.id.drug_times_content).setVisibility(View.VISIBLE);
            drugName.setOnClickListener(this);
            patientName.setOnClickListener(this);
            timesView.setOnClickListener(this);

            amountDialog.setValue(patientDrug.amount);
            frequencyDialog.setValue(patientDrug.frequency);
            // The duration counts from the first version's start, so the stored end comes out again.
            dateStartDialog.setValue(patientDrug.getFirstDateStart());
            durationDialog.setValue(new PickerDurationDialog.Duration(patientDrug.dateEnd == null
                    || patientDrug.patientDrugSource.continuos, patientDrug.durationAmount, patientDrug.durationUnit));
            observations.setText(patientDrug.observations);
        } else {
            patientDrug = (PatientDrug) getIntent().getSerializableExtra("patient_drug");
            dateStartDialog.setValue(new Date());
            // A drug of continuous use starts with a continuous duration.
            if (patientDrug.drug.continuos) {
                durationDialog.setValue(new PickerDurationDialog.Duration(true, 1, 0));
            }
        }
        patientName.setText(patientDrug.patient.name);
        setupDrug();

        Tutorial.Posology.show(this, null);
    }

    /**
     * The unit picker is made again for each drug, since it lists that drug's units.
     */
    protected void setupDrug() {
        drugName.setText(Html.fromHtml(patientDrug.drug.name));
        unitDialog = new PickerUnitDialog(this, R.string.posology_unit, patientDrug.drug.getUnits());
        unitDialog.setOnItemSelectedListener(this);
        unitDialog.setValue(patientDrug.measure);
    }

    /**
     * The end date is the start plus the chosen period, or none for continuous use.
     */
    protected void setupDuration() {
        PickerDurationDialog.Duration value = durationDialog.getValue();
        if (value != null) {
            patientDrug.durationAmount = value.amount;
            patientDrug.durationUnit = value.unit;
            patientDrug.continuos = value.continuos;
            if (value.continuos) {
                patientDrug.dateEnd = null;
            } else {
                Calendar end = Calendar.getInstance();
                end.setTime(patientDrug.dateStart);
                end.add(Calendar.DATE, value.getDays());
                patientDrug.dateEnd = end.getTime();
            }
            duration.setText(patientDrug.getDurationFormated(this));
        }
    }

    @Override
    public void onItemSelected(PickerDialog<?> pickerDialog) {
        if (pickerDialog.equals(amountDialog)) {
            patientDrug.amount = amountDialog.getValue();
            amount.setText(patientDrug.getAmountFormated());
        } else if (pickerDialog.equals(unitDialog)) {
            patientDrug.measure = unitDialog.getValue();
            unit.setText(patientDrug.measure);
        } else if (pickerDialog.equals(frequencyDialog)) {
            // A clone, as the picker's frequencies are shared and deleting a drug deletes its
            // frequency row.
            patientDrug.frequency = frequencyDialog.getValue().clone();
            frequency.setText(patientDrug.frequency.description);
        } else if (pickerDialog.equals(dateStartDialog)) {
            patientDrug.dateStart = dateStartDialog.getValue();
            dateStart.setText(patientDrug.getDateStartFormated(this));
            setupDuration();
        } else if (pickerDialog.equals(durationDialog)) {
            setupDuration();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.drug_amount:
                amountDialog.show();
                break;
            case R.id.drug_units:
                unitDialog.show();
                break;
            case R.id.drug_frequency:
                frequencyDialog.show();
                break;
            case R.id.drug_duration:
                durationDialog.show();
                break;
            case R.id.drug_date_start:
                dateStartDialog.show();
                break;
            case R.id.drug_name:
                startActivityForResult(new Intent(this, DrugSearchActivity.class)
                        .putExtra("is_editing", true)
                        .putExtra("patient_drug", patientDrug), REQUEST_EDIT_DRUG);
                break;
            case R.id.patient_name:
                startActivityForResult(new Intent(this, PatientChoiceActivity.class)
                        .putExtra("is_editing", true)
                        .putExtra("patient_drug", patientDrug), REQUEST_EDIT_PATIENT);
                break;
            case R.id.drug_times:
                startActivityForResult(new Intent(this, TimesActivity.class)
                        .putExtra("is_editing", true)
                        .putExtra(TimesActivity.EDITING_ONLY_TIMES, true)
                        .putExtra("patient_drug", patientDrug)
                        .putExtra("patient_drug_times", times), REQUEST_EDIT_TIMES);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_FREQUENCY:
                // The custom frequency becomes the choice and closes the picker it was opened from.
                frequencyDialog.setValue((Frequency) data.getSerializableExtra(Frequency.FREQUENCY_PARAM));
                frequencyDialog.dismiss();
                break;
            case REQUEST_EDIT_DRUG:
                patientDrug.drug = ((PatientDrug) data.getSerializableExtra("patient_drug")).drug;
                setupDrug();
                break;
            case REQUEST_EDIT_PATIENT:
                patientDrug.patient = ((PatientDrug) data.getSerializableExtra("patient_drug")).patient;
                patientName.setText(patientDrug.patient.name);
                break;
            case REQUEST_EDIT_TIMES:
                // The alarm switch is on the times screen, so it comes back with the times.
                patientDrug.alarm = ((PatientDrug) data.getSerializableExtra("patient_drug")).alarm;
                times = (ArrayList<PatientDrugTime>) data.getSerializableExtra("patient_drug_times");
                timesView.setText(TextUtils.join(", ", times));
                break;
        }
    }

    /**
     * Dose, unit, frequency and duration must have been chosen; the start is today at first.
     */
    public boolean isValid() {
        return patientDrug.amount > 0 && !TextUtils.isEmpty(patientDrug.measure)
                && patientDrug.frequency != null && durationDialog.getValue() != null;
    }

    public void accept() {
        if (!isValid()) {
            Toast.makeText(this, getText(R.string.model_is_not_valid), Toast.LENGTH_LONG).show();
            return;
        }
        patientDrug.observations = observations.getText().toString();

        Intent intent;
        if (isEditing()) {
            intent = new Intent(this, SummaryActivity.class);
            intent.putExtra("patient_drug_times", times);
        } else {
            intent = new Intent(this, TimesActivity.class);
        }
        intent.putExtra("patient_drug", patientDrug);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.posology, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.menu_accept) {
            accept();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
