/*
 * Stores one daily dose time (hour and minute) of a prescription and owns the per-day logs of that
 * slot. The status for a day is read from that day's log or, when none exists, derived from
 * whether the slot has already passed. saveStatus upserts the day's log and copies the status onto
 * the prescription. Times are compared and cloned by hour and minute only. Unlike the other
 * models, this class is not synchronized.
 */
package br.com.renlalix.model;

import br.com.renlalix.util.Helper;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@Table(name = "patient_drug_times")
public class PatientDrugTime extends Model implements Serializable {

    public static final int minutesInHour = 60;
    public static final int hoursInDay = 24;
    public static final int minutesInDay = hoursInDay * minutesInHour;

    @Column(name = "hour")
    public int hour;

    @Column(name = "minutes")
    public int minutes;

    @Column(name = "patient_drug")
    public PatientDrug patientDrug;

    private static final long serialVersionUID = -4013050891004277706L;

    public PatientDrugTime() {
    }

    public PatientDrugTime(int h, int m) {
        this.hour = h;
        this.minutes = m;
    }

    public int getTotalMinutes() {
        return (hour * minutesInHour) + minutes;
    }

    /**
     * For example, 605 minutes gives 10:05. Values of 1440 or more give an hour of 24 or above,
     * because there is no wrap-around.
     */
    public void setTotalMinutes(int value) {
        hour = value / minutesInHour;
        minutes = value - (hour * minutesInHour);
    }

    @Override
    public String toString() {
        return String.format("%02d:%02d", hour, minutes);
    }

    @Override
    public void delete() {
        // Logs are removed before the time row so that none are left pointing at a missing slot.
        for (PatientDrugLog logs : getLogs()) {
            logs.delete();
        }

        super.delete();
    }

    /**
     * Days are matched by the start-of-day value in milliseconds, which is the same value
     * saveStatus stores. Soft-deleted logs are ignored here.
     */
    public PatientDrugLog getPatientDrugLog(Date day) {
        From qry = new Select("patient_drug_logs.*")
                .from(PatientDrugLog.class)
                .where("patient_drug_time = ? AND day = ? AND deleted_at IS NULL",
                        getId(),
                        Helper.beginOfDay(day).getTime());

        return qry.executeSingle();
    }

    public List<PatientDrugLog> getLogs() {
        From qry = new Select("patient_drug_logs.*")
                .from(PatientDrugLog.class)
                .where("patient_drug_time = ?",
                        getId());

        return qry.execute();
    }

    /**
     * Returns the milliseconds from now until this slot on the given day; a negative result means
     * the slot has passed. For example, a 08:00 slot on today's date, checked at 09:00, gives
     * -3600000.
     */
    public long compare(Date day) {
        Calendar paramDate = Calendar.getInstance();
        paramDate.setTime(day);
        paramDate.set(Calendar.HOUR_OF_DAY, hour);
        paramDate.set(Calendar.MINUTE, minutes);
        paramDate.set(Calendar.SECOND, 0);
        paramDate.set(Calendar.MILLISECOND, 0);

        return paramDate.getTimeInMillis() - System.currentTimeMillis();
    }

    public int getStatus(Date day) {
        PatientDrugLog log = getPatientDrugLog(day);

        return log != null ? log.status
                : (compare(day) < 0 ? PatientDrugLog.STATUS_FORGETFUL : PatientDrugLog.STATUS_EMPTY);
    }

    /**
     * Reuses the day's existing log if there is one, so each slot keeps a single log per day. The
     * prescription's status is overwritten with the latest value and saved before the log.
     */
    public void saveStatus(Date day, int status) {
        PatientDrugLog log = getPatientDrugLog(day);
        if (log == null)
            log = new PatientDrugLog();

        log.patientDrugTime = this;
        log.day = Helper.beginOfDay(day);
        log.status = status;
        patientDrug.status = status;
        patientDrug.save();
        log.save();
    }

    public boolean compare(PatientDrugTime other) {
        return hour == other.hour && minutes == other.minutes;
    }

    @Override
    public PatientDrugTime clone() {
        return new PatientDrugTime(hour, minutes);
    }
}
