/*
 * Records what happened to one dose slot on one day, using the status codes below. Rows are
 * created and looked up by PatientDrugTime, keyed by the slot and the start of the day. Each row
 * synchronizes with the server under its own method and id names, and only once its prescription
 * has a server id.
 */
package br.com.renlalix.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;

import java.util.Date;

@Table(name = "patient_drug_logs")
public class PatientDrugLog extends ModelSync<ModelsApi.PatientDrugLog> {

    /**
     * Used when no log row exists and the slot has not yet arrived.
     */
    public static final int STATUS_EMPTY = 0;
    public static final int STATUS_USED = 1;
    public static final int STATUS_POSTPONE = 2;
    public static final int STATUS_IGNORED = 3;
    /**
     * Not only stored: PatientDrugTime.getStatus also reports it when there is no log and the slot
     * time on that day has already passed.
     */
    public static final int STATUS_FORGETFUL = 4;

    private static final long serialVersionUID = -7747733021601598586L;

    @Column(name = "patient_drug_time")
    public PatientDrugTime patientDrugTime;

    @Column(name = "day")
    public Date day;

    @Column(name = "status")
    public int status;

    @Override
    public String getMethodName() {
        return "consumo";
    }

    @Override
    public String getIdName() {
        return "codigo_consumo";
    }

    @Override
    public ModelsApi.PatientDrugLog getObjectApi() {
        return new ModelsApi.PatientDrugLog(this);
    }

    @Override
    public boolean canSynchronize() {
        // Reaches through the slot to its prescription, so both references must be loaded.
        return this.patientDrugTime.patientDrug.remoteId != null;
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
        if (getRemoteId() != null)
            new Delete().from(getClass()).where("remote_id = ?", getRemoteId()).execute();
    }
}
