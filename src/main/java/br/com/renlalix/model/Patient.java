/*
 * Stores a patient record and answers the queries that hang off it: the patient's dose times, its
 * prescriptions (all, current and past) and lookups by id. The drug queries filter on the
 * PatientDrug columns deleted_at, date_end, drug, frequency and used. Deleting a patient first
 * removes its prescriptions and their times, then the patient row. For synchronization, the
 * patient is held back until it has coordinates, taken from the device location when possible.
 * Local rows are matched to server rows by remote id.
 */
package br.com.renlalix.model;

import android.content.Context;
import android.location.Location;

import br.com.renlalix.RenlaLixApplication;
import br.com.renlalix.util.Helper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Set;
import com.activeandroid.query.Update;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Table(name = "patients")
public class Patient extends ModelSync<ModelsApi.Patient> implements Serializable {

    private static final long serialVersionUID = 2730629046656460711L;

    @Column(name = "name")
    public String name;

    @Column(name = "birth_date")
    public Date birthDate;

    @Column(name = "gender")
    public String gender;

    @Column(name = "color_bg")
    public String colorBg;

    @Column(name = "color_text")
    public String colorText;

    @Column(name = "phone")
    public String phone;

    @Column(name = "latitude")
    public Double latitude;

    @Column(name = "longitude")
    public Double longitude;

    @Override
    public String toString() {
        return name;
    }

    public String getBirhDateFormated(Context ctx) {
        return Helper.getDateFormatted(ctx, birthDate);
    }

    /**
     * Delegates to the static query with this row's id, so the patient must already be saved.
     */
    public List<PatientTime> getTimes() {
        return getTimes(getId());
    }

    /**
     * Rows come back in time-of-day order; for example, 08:30 comes before 08:45, which comes
     * before 14:00.
     */
    public static List<PatientTime> getTimes(long patient) {
        return new Select()
                .from(PatientTime.class)
                .where("patient_times.patient=?", patient)
                .orderBy("hour ASC,minutes ASC")
                .execute();
    }

    public static List<Patient> getPatients() {
        return new Select()
                .from(Patient.class)
                .where("deleted_at IS NULL")
                .execute();
    }

    public static Patient getPatientById(long id) {
        return new Select()
                .from(Patient.class)
                .where("Id = ?", id)
                .executeSingle();
    }

    public static List<Patient> getPatientsForBox() {
        return new Select()
                .from(Patient.class)
                .where("deleted_at IS NULL")
                .execute();
    }

    @Override
    public void delete() {
        // Children are removed before the patient row. Each failure is swallowed so that one bad
        // child does not stop the rest from being deleted. Only prescriptions with deleted_at NULL
        // are returned by getPatientDrugs, so soft-deleted ones are left in place.
        for (PatientDrug patientDrug : this.getPatientDrugs()) {
            try {
                patientDrug.delete();
            } catch (Exception e) {
            }
        }

        for (PatientTime time : this.getTimes()) {
            try {
                time.delete();
            } catch (Exception e) {
            }
        }

        super.delete();
    }

    public List<PatientDrug> getPatientDrugs() {
        return getPatientDrugs(getId());
    }

    /**
     * Returns every live prescription of the patient, whether current or finished, with the
     * earliest start first.
     */
    public static List<PatientDrug> getPatientDrugs(long patientId) {
        From qry = new Select("patient_drugs.*")
                .from(PatientDrug.class)
                .where("patient = ? AND deleted_at IS NULL", patientId)
                .orderBy("date_start ASC");

        return qry.execute();
    }

    @Override
    public String getMethodName() {
        return "paciente";
    }

    @Override
    public String getIdName() {
        return "api_id";
    }

    @Override
    public ModelsApi.Patient getObjectApi() {
        return new ModelsApi.Patient(this);
    }

    public List<PatientDrug> getPatientDrugsInUse() {
        return getPatientDrugsInUse(getId());
    }

    /**
     * Dates are compared against the current time in milliseconds. A null date_end counts as
     * continuous and is always current. Rows still missing a drug or a frequency are excluded.
     */
    public static List<PatientDrug> getPatientDrugsInUse(long patientId) {
        From qry = new Select("patient_drugs.*")
                .from(PatientDrug.class)
                .where("patient = ? AND " +
                                "(date_end >= ? OR date_end IS NULL) AND " +
                                "deleted_at IS NULL AND " +
                                "drug IS NOT NULL AND " +
                                "frequency IS NOT NULL",
                        patientId,
                        System.currentTimeMillis())
                .orderBy("date_start ASC");

        return qry.execute();
    }

    public List<PatientDrug> getPatientDrugsHistory() {
        return getPatientDrugsHistory(getId());
    }

    /**
     * A null date_end never satisfies "date_end < ?", so continuous prescriptions never appear
     * here. The used column holds the last dose status copied from PatientDrugTime.saveStatus, so
     * used = 1 means the last recorded status was STATUS_USED. The newest finished prescription
     * comes first.
     */
    public static List<PatientDrug> getPatientDrugsHistory(long patientId) {
        From qry = new Select("patient_drugs.*")
                .from(PatientDrug.class)
                .where("patient = ? AND " +
                                "date_end < ? AND " +
                                "deleted_at IS NULL AND " +
                                "drug IS NOT NULL AND " +
                                "frequency IS NOT NULL AND " +
                                "used = 1",
                        patientId,
                        System.currentTimeMillis())
                .orderBy("date_end DESC");

        return qry.execute();
    }

    /**
     * Matches by database id, so a Drug object that has never been saved cannot match.
     */
    public boolean isUsingMedicine(Drug drug) {
        for (PatientDrug patientDrug : getPatientDrugsInUse()) {
            if (patientDrug.drug.getId().equals(drug.getId()))
                return true;
        }
        return false;
    }

    @Override
    public boolean canSynchronize() {
        // When the location is filled in here, the patient is saved but this call still returns
        // false. Only a later call, which sees the stored coordinates, allows synchronization.
        if (latitude != null && longitude != null)
            return true;

        if (RenlaLixApplication.getContext() != null) {
            Location loc = Helper.getLocation(RenlaLixApplication.getContext());

            if (loc != null) {
                latitude = loc.getLatitude();
                longitude = loc.getLongitude();
                save();
            }
        }

        return false;
    }

    /**
     * Marks the row as synchronized (sync_status = 1) while it records the server id, or clears
     * that id when the server id is null.
     */
    public static void updateRemoteId(long patientId, String remoteId) {
        // a missing remote id is stored as NULL
        Set update = remoteId == null
                ? new Update(Patient.class).set("remote_id = NULL, sync_status = 1")
                : new Update(Patient.class).set("remote_id = ?, sync_status = 1", remoteId);
        update.where("Id = " + patientId).execute();

        Patient.getPatientById(patientId);
    }

    @Override
    public String getRemoteId() {
        return remoteId;
    }

    @Override
    public void updateFromRemote(BaseModel obj) {
        save();
    }

    @Override
    public void deletePersistentValue() {
        // Removes every local row of this class that carries the same server id. Nothing is
        // removed when no server id is set.
        if (getRemoteId() != null)
            new Delete().from(getClass()).where("remote_id = ?", getRemoteId()).execute();
    }
}
