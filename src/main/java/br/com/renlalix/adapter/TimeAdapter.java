/*
 * Backs a list of dose times for a patient's drug. Each position has a PatientDrugTime in times
 * and a PickerTimeDialog at the same index, tagged with that index. Tapping a row opens its
 * dialog, and onItemSelected copies the picked hour and minutes back into the list by that tag.
 * Times can be spread evenly from a start time, which is either the patient's first registered
 * time, a Box, or the first time the user picks for row 0.
 */
package br.com.renlalix.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.model.Box;
import br.com.renlalix.model.Patient;
import br.com.renlalix.model.PatientDrug;
import br.com.renlalix.model.PatientDrugTime;
import br.com.renlalix.model.PatientTime;
import br.com.renlalix.picker.PickerDialog;
import br.com.renlalix.picker.PickerTimeDialog;

import java.util.ArrayList;
import java.util.List;

public class TimeAdapter extends BaseAdapter implements PickerDialog.OnItemSelectedListener {

    /**
     * Row values are shown by getView. dialogs runs parallel to it, and the same index ties a row
     * to its picker.
     */
    ArrayList<PatientDrugTime> times;
    List<PickerTimeDialog> dialogs;
    int hoursInterval;

    /**
     * selectedFirstTime turns true on the first pick of any row. From then on, picking row 0 no
     * longer regenerates the schedule.
     */
    public boolean selectedFirstTime = false;
    public boolean generatedInitialTimes = false;

    /**
     * Creates frequency.getTimes() blank entries, each with its own dialog. The dialogs are then
     * seeded with times spread from the patient's first registered time.
     */
    public TimeAdapter(Context context, PatientDrug patientDrug) {

        int timesCount = patientDrug.frequency.getTimes();
        times = new ArrayList<>(timesCount);
        dialogs = new ArrayList<>(timesCount);
        hoursInterval = patientDrug.frequency.daysUsing;

        // usar posição como TAG;
        for (int i = 0; i < timesCount; i++) {
            PickerTimeDialog dialog = new PickerTimeDialog(context, R.string.activity_time_title);

            dialog.setOnItemSelectedListener(this);
            dialog.setTag(i);
            dialogs.add(dialog);
            times.add(new PatientDrugTime());
        }
       // generateTimes writes only into the dialogs. A list entry takes that value once its dialog
       // reports a selection.
       generateTimes(getInitialTime(patientDrug.patient.getId()));
        generatedInitialTimes = true;
    }

    /**
     * Uses the given list as it is. It creates one dialog per entry, preset to that entry, and
     * does not regenerate anything. frequency.getTimes() only sizes the dialog list.
     */
    public TimeAdapter(Context context, PatientDrug patientDrug, ArrayList<PatientDrugTime> times) {
        int timesCount = patientDrug.frequency.getTimes();
        this.times = times;
        dialogs = new ArrayList<>(timesCount);

        hoursInterval = patientDrug.frequency.daysUsing;

        // usar posição como TAG;
        for (int i = 0; i < times.size(); i++) {
            PickerTimeDialog dialog = new PickerTimeDialog(context, R.string.activity_time_title);

            dialog.setOnItemSelectedListener(this);
            dialog.setTag(i);
            dialog.setValue(this.times.get(i));
            dialogs.add(dialog);

        }

        generatedInitialTimes = true;
    }


    /**
     * A nonzero hoursInterval is used as hours times 60. Otherwise the day is split evenly and
     * rounded up: 3 times give 480 minutes, and 7 times give ceil(205.71) = 206.
     */
    protected int getMinutesInterval(int times) {
        return hoursInterval != 0 ? hoursInterval * 60 : (int) Math.ceil((1440.0 / times));
    }

    /**
     * Unlike the Box overload, this one does not call notifyDataSetChanged. In onItemSelected the
     * caller notifies afterwards.
     */
    public void generateTimes(PatientDrugTime initialTime) {
        int minutesInterval = getMinutesInterval(getCount());

        for (int i = 0; i < getCount(); i++) {
            dialogs.get(i).setValue(generateTime(initialTime, minutesInterval, i));
        }

    }

    public void generateTimes(Box initialTime) {
        int minutesInterval = getMinutesInterval(getCount());

        for (int i = 0; i < getCount(); i++) {
            dialogs.get(i).setValue(generateTime(initialTime, minutesInterval, i));
        }
        // Logs at error level before refreshing the rows.
        Log.e("TIMEADAPTER", "Gerando horarios pelo box: "+initialTime.toString());
        this.notifyDataSetChanged();
    }

    protected PatientDrugTime generateTime(PatientDrugTime initialTime, int minutesInterval, int position) {
        PatientDrugTime time = new PatientDrugTime();
        // Offsets the start by interval times position and wraps by PatientDrugTime.minutesInDay.
        // A start of 420 (7:00) and an interval of 480 give 420, 900 and 1380 before the modulo.
        int nextTotalMinutes = (initialTime.getTotalMinutes() + minutesInterval * position) % PatientDrugTime.minutesInDay;
        time.setTotalMinutes(nextTotalMinutes);
        return time;
    }

    protected PatientDrugTime generateTime(Box initialTime, int minutesInterval, int position) {
        PatientDrugTime time = new PatientDrugTime();
        int nextTotalMinutes = (initialTime.getTotalMinutes() + minutesInterval * position) % PatientDrugTime.minutesInDay;
        time.setTotalMinutes(nextTotalMinutes);
        return time;
    }




    /**
     * Defaults to 7:00 and takes the hour and minutes of the first PatientTime returned for the
     * patient, if there is one.
     */
    protected PatientDrugTime getInitialTime(long patientId) {

        // pegar o primeiro horario cadastrado pelo paciente
        PatientDrugTime initialTime = new PatientDrugTime(7, 0);
        List<PatientTime> patientTimes = Patient.getTimes(patientId);
        if (patientTimes != null && !patientTimes.isEmpty()) {
            initialTime.hour = patientTimes.get(0).hour;
            initialTime.minutes = patientTimes.get(0).minutes;
        }

        return initialTime;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = View.inflate(viewGroup.getContext(), R.layout.time_item, null);
        }

        TextView item = (TextView) view;
        item.setText(getItem(i).toString());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips positions without a dialog, for example when setTimes supplies a longer
                // list than the dialogs built in the constructor.
                if (i >= 0 && i < dialogs.size()) {
                    dialogs.get(i).show();
                }

            }
        });


        return view;
    }

    @Override
    public void onItemSelected(PickerDialog<?> pickerDialog) {
        // The dialog's tag is the row index set in the constructor, so it picks the matching list
        // entry.
        PatientDrugTime time = getItem(pickerDialog.getTag());
        PatientDrugTime timeSelected = ((PickerTimeDialog) pickerDialog).getValue();
        time.hour = timeSelected.hour;
        time.minutes = timeSelected.minutes;

        // Only the first pick ever can reshape the schedule, and only when it is row 0. A first
        // pick of 9:00 on row 0 with an interval of 480 presets the dialogs to 9:00, 17:00 and
        // then 25:00 wrapped by minutesInDay.
        if(generatedInitialTimes && !selectedFirstTime){
            selectedFirstTime = true;
            if(pickerDialog.getTag() == 0){
                generateTimes(timeSelected);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty. getItem returns null in that case instead of indexing.
        return times == null ? 0 : times.size();
    }

    @Override
    public PatientDrugTime getItem(int i) {
        return times == null ? null : times.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public ArrayList<PatientDrugTime> getTimes() {
        return times;
    }

    public void setTimes(ArrayList<PatientDrugTime> times) {
        this.times = times;
    }
}
