/*
 * Lets the user choose dosing times for one patient drug, then either hands the result back to a
 * caller or moves on to a summary screen. The patient drug, and optionally its existing times,
 * arrive as intent extras and are read lazily and cached. A grid of today's boxes for the patient
 * feeds the times list: tapping a box makes the times adapter generate times from it. The accept
 * menu item and the on-screen action share one exit path, which packs the drug, the alarm choice
 * and the adapter's times into extras.
 */
package br.com.renlalix.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.adapter.BoxAdapter;
import br.com.renlalix.adapter.TimeAdapter;
import br.com.renlalix.model.Box;
import br.com.renlalix.model.PatientDrug;
import br.com.renlalix.model.PatientDrugTime;
import br.com.renlalix.picker.BoxTimeDialog;
import br.com.renlalix.util.Tutorial;

import java.util.ArrayList;
import java.util.Date;

public class TimesActivity extends BaseActivity {
    /**
     * Intent flag: when true, the times adapter starts from the times passed in instead of from
     * the drug alone.
     */
    public static final String EDITING_ONLY_TIMES = "editing_only_times";

    PatientDrug patientDrug;
    ArrayList<PatientDrugTime> times;
    TimeAdapter timeAdapter;
    ListView timesListView;
    SwitchCompat alarmSwitch;

    BoxTimeDialog boxTimeDialog;

    /**
     * Reads the "patient_drug" extra once and caches it, so later calls, including those from
     * listeners, change the same object, such as its alarm flag.
     */
    public PatientDrug getPatientDrug() {
        if (patientDrug == null) {
            patientDrug = (PatientDrug)getIntent().getSerializableExtra("patient_drug");
        }
        return patientDrug;
    }

    /**
     * Same lazy caching for the "patient_drug_times" extra. The raw cast does not check element
     * types here, and a missing extra gives null.
     */
    public ArrayList<PatientDrugTime> getPatientDrugTimes() {
        if (times == null) {
            times = (ArrayList)getIntent().getSerializableExtra("patient_drug_times");
        }
        return times;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_times_title);
        trackScreen(R.string.activity_times_title);

        setContentView(R.layout.activity_times);

        ((TextView)findViewById(R.id.drug_name)).setText(Html.fromHtml(getPatientDrug().drug.name));
        ((TextView)findViewById(R.id.drug_frequency)).setText(getPatientDrug().frequency.description);
        ((TextView)findViewById(R.id.breadcrumb_patient_name)).setText(getPatientDrug().patient.name);

        // goToSummary later pulls the chosen times back out of this list's adapter, which is the
        // same instance getTimeAdapter returns.
        timesListView = (ListView)findViewById(R.id.times_list);
        timesListView.setAdapter(getTimeAdapter());

        boxTimeDialog = new BoxTimeDialog(this, R.string.box_times_title, getPatientDrug().patient);
        alarmSwitch = (SwitchCompat)findViewById(R.id.alarm_switch);

        // When editing, the switch shows the stored alarm flag; for a new drug it starts on.
        if (getIntent().getBooleanExtra("is_editing", false)) {
            alarmSwitch.setChecked(getPatientDrug().alarm);

        } else {
            alarmSwitch.setChecked(true);
        }

        // One parsed text color drives both the patient name and the avatar tint. The row
        // background uses BoxAdapter's translucent variant of colorBg instead.
        int color = Color.parseColor(getPatientDrug().patient.colorText);

        @SuppressWarnings("ConstantConditions")
        TextView patientNameTextView = (TextView)findViewById(R.id.patient_name);
        patientNameTextView.setText(getPatientDrug().patient.name);
        patientNameTextView.setTextColor(color);

        findViewById(R.id.patient_item).setBackgroundColor(Color.parseColor(BoxAdapter.getTranslucentColor(getPatientDrug().patient.colorBg)));

        @SuppressWarnings("ConstantConditions")
        ImageView patientAvatar = (ImageView)findViewById(R.id.patient_avatar);
        patientAvatar.setImageResource(R.drawable.ic_avatar_green);
        patientAvatar.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // The grid holds the patient's boxes for the current date. BoxAdapter pads it to full
        // lines of four, and a tap on a padding slot gets a null item and is ignored.
        final BoxAdapter boxAdapter = new BoxAdapter(Box.generate(getPatientDrug().patient, new Date(), null, true, false));
        ((GridView)findViewById(R.id.patient_box)).setAdapter(boxAdapter);
        ((GridView)findViewById(R.id.patient_box)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Box selectedBox = boxAdapter.getItem(position);
                if (selectedBox != null) {
                    // The adapter builds its times from the tapped box, and the list must then be
                    // told to redraw.
                    getTimeAdapter().generateTimes(selectedBox);
                    getTimeAdapter().notifyDataSetChanged();
                }
            }
        });
        
        Tutorial.ChoseTime.show(this, null);
    }

    /**
     * Built on first use, so the EDITING_ONLY_TIMES choice is made only once.
     */
    public TimeAdapter getTimeAdapter() {
        if (timeAdapter == null) {
            if (getIntent().getBooleanExtra(EDITING_ONLY_TIMES, false)) {
                timeAdapter = new TimeAdapter(this, getPatientDrug(), getPatientDrugTimes());

            } else {
                timeAdapter = new TimeAdapter(this, getPatientDrug());
            }
        }
        return timeAdapter;
    }

    /**
     * Opens the box-times dialog and then the matching tutorial step. The view argument is unused.
     */
    public void showTimes(View view) {
        boxTimeDialog.show();
        Tutorial.UserTimes.show(this, null);
    }

    /**
     * There are two exits. When editing, the incoming intent is reused as the result and the
     * activity finishes, so the caller gets the drug and times back. Otherwise SummaryActivity is
     * started and this screen stays beneath it. The view is unused, which lets the menu path pass
     * null.
     */
    public void goToSummary(View view) {
        Bundle bundle = new Bundle();

        if (getIntent().getBooleanExtra("is_editing", false)) {
            Intent intent = getIntent();

            // In this branch the drug is re-read from the intent, replacing the cached object,
            // before the switch state is copied onto it and it is put back.
            patientDrug = (PatientDrug)intent.getSerializableExtra("patient_drug");
            patientDrug.alarm = alarmSwitch.isChecked();

            intent.putExtra("patient_drug", patientDrug);

            // The times go in a Bundle merged into the intent, under the same key that
            // getPatientDrugTimes reads.
            bundle.putSerializable("patient_drug_times", ((TimeAdapter)timesListView.getAdapter()).getTimes());
            intent.putExtras(bundle);

            setResult(RESULT_OK, intent);
            finish();

        } else {
            Intent intent = new Intent(this, SummaryActivity.class);

            getPatientDrug().alarm = alarmSwitch.isChecked();

            intent.putExtra("patient_drug", getPatientDrug());
            bundle.putSerializable("patient_drug_times", ((TimeAdapter)timesListView.getAdapter()).getTimes());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.posology, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value;
        // The accept item runs the same exit as the on-screen action; any other item falls through
        // to the base class.
        if (item.getItemId() == R.id.menu_accept) {
            goToSummary(null);
            value = true;
        } else {
            value = super.onOptionsItemSelected(item);
        }
        return value;
    }
}
