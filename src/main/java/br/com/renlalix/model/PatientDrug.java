/*
 * Holds one prescription of a drug for a patient: dose, measure, period, frequency, alarm flag and
 * photo, plus the daily dose times stored as PatientDrugTime rows. save(times) persists the drug
 * (reusing a stored copy with the same remote id), then the frequency, then this row, then the
 * times, and finally reschedules alarms. Edits form a chain of versions: each clone points back to
 * the version it was copied from through patientDrugSource, and isEqualSource tells whether an
 * edit actually changed anything. The date helpers choose the first alarm and the start date from
 * the dose times and the current clock.
 */
package br.com.renlalix.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;

import br.com.renlalix.RenlaLixApplication;
import br.com.renlalix.R;
import br.com.renlalix.alarm.AlarmHelper;
import br.com.renlalix.util.Helper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Set;
import com.activeandroid.query.Update;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@Table(name = "patient_drugs")
public class PatientDrug extends ModelSync<ModelsApi.PatientDrug> implements Serializable {

    public static final String API_PATIENT_COLUMN = "api_patient_id";
    public static final String PATIENT_DRUG_PARAM = "patient_drug";
    public static final String PATIENT_DRUG_TIMES_PARAM = "patient_drug_times";
    public static final String PATIENT_DRUG_PHOTO_PARAM = "patient_drug_photo";

    private static final long serialVersionUID = 6006928185308338538L;

    @Column(name = "patient")
    public Patient patient;

    @Column(name = "drug")
    public Drug drug;

    /**
     * Mapped to the used column; PatientDrugTime.saveStatus writes the last dose status here,
     * using the PatientDrugLog status codes.
     */
    @Column(name = "used")
    public int status;

    @Column(name = "date_start")
    public Date dateStart;

    @Column(name = "date_end")
    public Date dateEnd;

    @Column(name = "continuos")
    public boolean continuos;

    @Column(name = "amount")
    public double amount;

    @Column(name = "measure")
    public String measure;

    @Column(name = "alarm")
    public boolean alarm;

    @Column(name = "duration_amount")
    public int durationAmount;

    @Column(name = "duration_unit")
    public int durationUnit;

    @Column(name = "observations")
    public String observations;

    @Column(name = "frequency", onDelete = Column.ForeignKeyAction.SET_NULL)
    public Frequency frequency;

    @Column(name = "suspend")
    public boolean suspend;

    @Column(name = "photo")
    public String photo;

    /**
     * The earlier version this record was cloned from; null for the first version in a chain.
     */
    @Column(name = "patient_drug_source", onDelete = Column.ForeignKeyAction.SET_NULL)
    public PatientDrug patientDrugSource;

    @SerializedName(API_PATIENT_COLUMN)
    @Column(name = API_PATIENT_COLUMN)
    public String apiPatientId;

    public String getDateStartFormated(Context ctx) {
        return DateUtils.isToday(dateStart.getTime()) ? ctx.getString(R.string.today)
                : DateUtils.formatDateTime(ctx, dateStart.getTime(),
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * A zero whole part drops the prefix, so 0 and "1/2" give "1/2", while 2 and "1/2" give "2 e
     * 1/2".
     */
    public String formatValue(int intPart, String frac) {
        if (intPart == 0)
            return frac;
        else
            return (String.format("%d e %s", intPart, frac));
    }

    @SuppressLint("DefaultLocale")
    public String getAmountFormated() {
        String tmpAmount = "";

        // Splits the amount into whole and fractional parts. The fractions .5, .25 and .75 are
        // exact in binary, so the equality tests hit them. For example, 1.75 gives "1 e 3/4", 3.0
        // gives "3", and 1.3 falls through to one decimal place, "1.3".
        int intPart = (int) amount;
        double frcPart = amount - intPart;


        if (frcPart == 0)
            tmpAmount = String.format("%d", intPart);
        else if (frcPart == .5)
            tmpAmount = formatValue(intPart, "1/2");
        else if (frcPart == .25)
            tmpAmount = formatValue(intPart, "1/4");
        else if (frcPart == .75)
            tmpAmount = formatValue(intPart, "3/4");
        else
            tmpAmount = String.format("%.1f", amount);

        return tmpAmount;
    }

    public String getDosageDescription() {

        // The chosen unit (measure). A missing unit leaves a trailing space after the amount.
        String unitValues = measure == null ? "" : measure;
        return String.format("%s %s", this.getAmountFormated(), unitValues);
    }

    public String getDurationFormated(Context ctx) {
        // A prescription with no end date shows the continuous text. Otherwise it shows the count
        // and the unit description, for example 7 followed by the description of durationUnit.
        return dateEnd == null ? ctx.getString(R.string.continuos_text)
                : durationAmount + " " + Period.UnitTime.getDescription(durationUnit);
    }

    public void save(List<PatientDrugTime> times) {
        // A drug that already came from the server is looked up by its remote id. When a stored
        // copy exists, this record points at it instead of inserting a duplicate.
        if (drug.remoteId != null) {
            Drug dbDrug = Drug.getDrug(drug.remoteId);

            if (dbDrug == null) {
                drug.save();
            } else {
                drug = dbDrug;
            }
        } else {
            drug.save();
        }

        // The drug and the frequency are saved before this row so that their ids exist when this
        // row's foreign key columns are written.
        frequency.save();
        save();

        if (times != null) {
            for (PatientDrugTime time : times) {
                // Each time is tied to this record only after save(), so that the times reference
                // a real id.
                time.patientDrug = this;
                time.save();
            }
        }

        // Alarms are recomputed from the stored data, so they are scheduled only after every row
        // is written, and only when an application context is available.
        if (RenlaLixApplication.getContext() != null)
            AlarmHelper.scheduleAlarms(RenlaLixApplication.getContext());
    }

    @Override
    public void delete() {
        // Each time's delete also removes its logs, so the whole tree under this record goes.
        for (PatientDrugTime time : getTimes()) {
            time.delete();
        }

        if (frequency != null && frequency.getId() != null) {
            frequency.delete();
            frequency = null;
        }

        AlarmHelper.scheduleAlarms(RenlaLixApplication.getContext());

        super.delete();
    }

    public List<PatientDrugTime> getTimes() {
        return getTimes(getId());
    }

    /**
     * Sorted by hour and then minutes. isEqualSource relies on this order when it compares times
     * by position.
     */
    public static List<PatientDrugTime> getTimes(long patientDrugId) {
        From qry = new Select("patient_drug_times.*")
                .from(PatientDrugTime.class)
                .where("patient_drug = ?", patientDrugId)
                .orderBy("hour ASC,minutes ASC");

        return qry.execute();
    }

    /**
     * Compares this edit with the version it came from, field by field, and then the dose times by
     * position. It is used to tell whether an edit changed anything. The passed times must be in
     * the same hour/minute order as getTimes returns. With no source, the answer is false.
     */
    public boolean isEqualSource(List<PatientDrugTime> times) {
        if (patientDrugSource == null)
            return false;

        PatientDrug source = this.patientDrugSource;

        if (alarm != source.alarm)
            return false;

        if (amount != source.amount)
            return false;

        // The end dates count as equal when both are null or when both hold the same instant.
        if ((dateEnd == null) != (source.dateEnd == null))
            return false;

        if (dateEnd != null && source.dateEnd != null
                && dateEnd.compareTo(source.dateEnd) != 0)
            return false;


        if (!drug.equals(source.drug))
            return false;

        if (durationAmount != source.durationAmount)
            return false;

        if (durationUnit != source.durationUnit)
            return false;

        if (!frequency.compare(source.frequency))
            return false;

        if (!measure.equals(source.measure))
            return false;

        if (!observations.equals(source.observations))
            return false;

        if (!patient.equals(source.patient))
            return false;

        // A null photo matches only a null source photo.
        if (photo == null && source.photo != null)
            return false;
        else if (photo != null && !photo.equals(source.photo))
            return false;

        List<PatientDrugTime> sourceTimes = source.getTimes();

        if (sourceTimes.size() != times.size())
            return false;

        for (int i = 0; i < times.size(); i++) {
            PatientDrugTime time1 = times.get(i);
            PatientDrugTime time2 = sourceTimes.get(i);

            if (!time1.compare(time2))
                return false;
        }

        return true;
    }

    /**
     * Finds the newer version made from this one. When more than one exists, executeSingle yields
     * only one of them.
     */
    public PatientDrug findChild() {
        return new Select("patient_drugs.*")
                .from(PatientDrug.class)
                .where("patient_drug_source = ?", getId())
                .executeSingle();
    }

    /**
     * Follows the source links back to the first version, so the start date reported is that of
     * the original prescription and not of the latest edit.
     */
    public Date getFirstDateStart() {
        PatientDrug instance = this;
        while (instance.patientDrugSource != null)
            instance = instance.patientDrugSource;

        return instance.dateStart;
    }

    /**
     * Recurses down the child links to the newest version and copies that one. Cloning any version
     * in a chain therefore extends the chain from its end. For example, with A→B→C, clone(A)
     * returns a copy of C whose source is C.
     */
    public static PatientDrug clone(PatientDrug patientDrug) {
        PatientDrug child = patientDrug.findChild();
        if (child != null) {
            return clone(child);
        } else {
            return patientDrug.clone();
        }
    }


    /**
     * Copies the prescription fields and links the copy back to this version. The status, suspend,
     * continuos and apiPatientId fields are not copied, and neither are the dose times. The
     * frequency is deep-copied so that the two versions do not share a row; when there is no
     * frequency, the first default one is used.
     */
    public PatientDrug clone() {
        PatientDrug newInstance = new PatientDrug();
        newInstance.alarm = alarm;
        newInstance.amount = amount;
        newInstance.dateEnd = dateEnd;
        newInstance.dateStart = dateStart;
        newInstance.drug = drug;
        newInstance.durationAmount = durationAmount;
        newInstance.durationUnit = durationUnit;
        newInstance.frequency = frequency == null ? Frequency.defaultFrequencies[0] : frequency.clone();
        newInstance.measure = measure;
        newInstance.observations = observations;
        newInstance.patient = patient;
        newInstance.photo = photo;
        newInstance.patientDrugSource = this;

        return newInstance;
    }

    public Date getFirstAlarmDate() {
        return getFirstAlarmDate(getTimes());
    }

    /**
     * Starts from now and moves to the first slot later than now. With the times in ascending
     * order that is the next slot today, keeping now's seconds. If no slot is later, now is
     * returned.
     */
    public Date getFirstAlarmDate(List<PatientDrugTime> times) {
        Calendar startDateTime = Calendar.getInstance();
        startDateTime.setTime(startDateTime.getTime());

        for (PatientDrugTime pdt : times) {
            // For example, at 09:30 with times 08:00 and 12:00, the 08:00 slot is skipped and
            // 12:00 is chosen.
            if (startDateTime.get(Calendar.HOUR_OF_DAY) < pdt.hour ||
                    (startDateTime.get(Calendar.HOUR_OF_DAY) == pdt.hour && startDateTime.get(Calendar.MINUTE) < pdt.minutes)) {
                startDateTime.set(Calendar.HOUR_OF_DAY, pdt.hour);
                startDateTime.set(Calendar.MINUTE, pdt.minutes);
                break;
            }
        }

        return startDateTime.getTime();
    }

    /**
     * Chooses when a new prescription starts: one minute after the slot that precedes the next
     * upcoming slot today, or the start of tomorrow when no slot is left today. For example, at
     * 10:15 with times 08:00 and 12:00, the upcoming slot is 12:00 and the one before it is 08:00,
     * so the start is 08:01 today. At 07:00 the slot before 08:00 is now itself, giving 07:01. At
     * 23:00 the start is midnight tomorrow. Seconds are left as they were.
     */
    public Date calculeDateStart(List<PatientDrugTime> times) {
        Calendar now = Calendar.getInstance();

        PatientDrugTime lastPt = new PatientDrugTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        for (PatientDrugTime pt : times) {
            if (now.get(Calendar.HOUR_OF_DAY) < pt.hour
                    || (now.get(Calendar.HOUR_OF_DAY) == pt.hour && now.get(Calendar.MINUTE) < pt.minutes)) {
                now.set(Calendar.HOUR_OF_DAY, lastPt.hour);
                now.set(Calendar.MINUTE, lastPt.minutes + 1);
                return now.getTime();
            }

            lastPt = pt;
        }

        now.add(Calendar.DATE, 1);
        return Helper.beginOfDay(now.getTime());
    }

    @Override
    public String getMethodName() {
        return "pacientemedicamento";
    }

    @Override
    public String getIdName() {
        return "api_id";
    }

    @Override
    public ModelsApi.PatientDrug getObjectApi() {
        return new ModelsApi.PatientDrug(this);
    }

    @Override
    public boolean canSynchronize() {
        // Waits until the patient has been given a server id, so the prescription can refer to it.
        return this.patient.remoteId != null;
    }

    /**
     * True as soon as any dose time has any log row, whatever its status, because getLogs does not
     * filter on deleted_at.
     */
    public boolean hasUsed() {
        List<PatientDrugTime> times = getTimes();

        for (PatientDrugTime time : times) {
            List<PatientDrugLog> histories = time.getLogs();

            if (histories != null && !histories.isEmpty())
                return true;
        }

        return false;
    }

    @Override
    public String getRemoteId() {
        return remoteId;
    }

    public static void updateRemoteId(long patientDrugId, String idServer) {
        // a missing remote id is stored as NULL
        Set update = idServer == null
                ? new Update(PatientDrug.class).set("remote_id = NULL, sync_status = 1")
                : new Update(PatientDrug.class).set("remote_id = ?, sync_status = 1", idServer);
        update.where("Id = " + patientDrugId).execute();

    }

    @Override
    public void deletePersistentValue() {
        if (getRemoteId() != null)
            new Delete().from(getClass()).where("remote_id = ?", getRemoteId()).execute();
    }

    @Override
    public void updateFromRemote(BaseModel obj) {
        save();
    }

    /**
     * Passing null to save skips rewriting the dose times but still reschedules alarms, which
     * picks up the cleared alarm flag.
     */
    public void suspend() {
        this.alarm = false;
        this.suspend = true;
        save(null);
    }

    /**
     * Takes the last log each time returns and keeps the latest updatedAt among them. With "<= 0",
     * a tie replaces the held date. Returns null when no time has any log.
     */
    public Date getLastUsedDate() {
        List<PatientDrugTime> times = getTimes();

        Date lastUsedDate = null;
        for (PatientDrugTime time : times) {
            List<PatientDrugLog> histories = time.getLogs();

            if (histories == null || histories.isEmpty())
                continue;

            PatientDrugLog patientDrugLog = histories.get(histories.size() - 1);

            if (lastUsedDate == null || lastUsedDate.compareTo(patientDrugLog.updatedAt) <= 0)
                lastUsedDate = patientDrugLog.updatedAt;
        }

        return lastUsedDate;
    }
}
