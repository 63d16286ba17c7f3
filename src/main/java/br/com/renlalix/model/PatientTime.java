/*
 * Stores a patient's named time of day, an hour and minute plus a background and text color pair,
 * as a row of the patient_times table through ActiveAndroid. A row is looked up by patient id and
 * exact hour and minutes, and shown as a zero-padded clock string. A copy can be made field by
 * field. A fixed set of five default times is built in memory, with colors taken from
 * PickerColorsView.Colors.
 */
package br.com.renlalix.model;

import br.com.renlalix.picker.PickerColorsView;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.ArrayList;

@Table(name = "patient_times")
public class PatientTime
        extends Model implements Serializable {
    private static final long serialVersionUID = -3232055850703877325L;

    /**
     * Stored in the patient column, which the query in getTime compares with a patient id.
     */
    @Column(name = "patient")
    public Patient patient;

    @Column(name = "label")
    public String label;

    @Column(name = "hour")
    public int hour;

    @Column(name = "minutes")
    public int minutes;

    @Column(name = "color_bg")
    public String colorBg;

    @Column(name = "color_text")
    public String colorText;

    public PatientTime() {
    }

    public PatientTime(String label, int hour, int minutes, String colorBg, String colorText) {
        this.label = label;
        this.hour = hour;
        this.minutes = minutes;
        this.colorBg = colorBg;
        this.colorText = colorText;
    }

    /**
     * Pads both fields to two digits, so hour 7 and minutes 5 give 07:05.
     */
    public String getTimeDescription() {
        return String.format("%02d:%02d", hour, minutes);
    }

    /**
     * Matches the patient id and the exact hour and minutes columns and returns one row through
     * executeSingle, so two times that share a clock time for the same patient yield just one of
     * them.
     */
    public static PatientTime getTime(long patientId, int hour, int minute) {
        return new Select().from(PatientTime.class)
                .where("patient=? AND hour = ? AND minutes = ?", patientId, hour, minute)
                .executeSingle();
    }

    /**
     * Copies the stored fields into a fresh model without calling super.clone; the database id is
     * not carried over, and the copy shares the same Patient reference.
     */
    @Override
    public PatientTime clone() {
        PatientTime time = new PatientTime();
        time.label = label;
        time.hour = hour;
        time.minutes = minutes;
        time.colorBg = colorBg;
        time.colorText = colorText;
        time.patient = patient;
        return time;
    }

    /**
     * Builds five unsaved times in ascending clock order (07:30, 08:00, 12:00, 20:00 and 23:30),
     * each with patient left null.
     */
    public static ArrayList<PatientTime> getDefaultPatientTimes() {
        ArrayList<PatientTime> patientTimes = new ArrayList<>(4);

        PatientTime time = new PatientTime();
        time.label = "Ao acordar";
        time.hour = 7;
        time.minutes = 30;
        time.colorBg = PickerColorsView.Colors.Yellow.colorBg;
        time.colorText = PickerColorsView.Colors.Yellow.colorText;

        patientTimes.add(time);

        time = new PatientTime();
        time.label = "Desjejum";
        time.hour = 8;
        time.minutes = 0;
        time.colorBg = PickerColorsView.Colors.Blue.colorBg;
        time.colorText = PickerColorsView.Colors.Blue.colorText;

        patientTimes.add(time);

        time = new PatientTime();
        time.label = "Almoço";
        time.hour = 12;
        time.minutes = 0;
        time.colorBg = PickerColorsView.Colors.Blue.colorBg;
        time.colorText = PickerColorsView.Colors.Blue.colorText;

        patientTimes.add(time);

        time = new PatientTime();
        time.label = "Jantar";
        time.hour = 20;
        time.minutes = 0;
        time.colorBg = PickerColorsView.Colors.Blue.colorBg;
        time.colorText = PickerColorsView.Colors.Blue.colorText;

        patientTimes.add(time);

        time = new PatientTime();
        time.label = "Ao dormir";
        time.hour = 23;
        time.minutes = 30;
        time.colorBg = PickerColorsView.Colors.Purple.colorBg;
        time.colorText = PickerColorsView.Colors.Purple.colorText;

        patientTimes.add(time);

        return patientTimes;
    }
}
