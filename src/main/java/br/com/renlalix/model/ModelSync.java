/*
 * Base for records that mirror a server resource: each save stamps the timestamps, writes the row
 * and then tries to push the change. Subclasses supply the API payload, the resource and id names,
 * and whether sync may run at all. sync chooses from local state: no remote id starts a
 * pending-data upload through DataSender, a deletion mark sends a remote delete and then removes
 * the row, and an edit newer than the last sync sends a remote update that then stamps syncAt.
 * Rows already known to the server are only soft-deleted until the server confirms.
 */
package br.com.renlalix.model;

import android.database.sqlite.SQLiteConstraintException;

import br.com.renlalix.RenlaLixApplication;
import br.com.renlalix.api.ApiClient;
import br.com.renlalix.sync.DataSender;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class ModelSync<U> extends BaseModel {
	
	private static final long serialVersionUID = -495486013443324821L;
	
	@Column(name = "created_at")
    public Date createdAt;

    @Column(name = "updated_at")
    public Date updatedAt;

    @Column(name = "deleted_at")
    public Date deletedAt;

    @Column(name = "remote_id")
    @SerializedName("id")
    public String remoteId;

    @Column(name = "sync_at")
    public Date syncAt;
    
    /**
     * Object sent as the body of a remote update.
     */
    public abstract U getObjectApi();
    
    /**
     * Resource and id parameter names passed to the API client for both update and delete.
     */
    public abstract String getMethodName();
    
    public abstract String getIdName();

    @Override
    public void save() {
        updatedAt = new Date();
        // createdAt is set only while the row has no id, i.e. on its first insert, with the same
        // instant as updatedAt.
        if (getId() == null)
            createdAt = updatedAt;
        super.save();
        sync();
    }

    @Override
    public void delete() {
        // A row known to the server gets a deletion mark, saved through super.save so updatedAt is
        // untouched, and waits for the remote delete; a row never sent is removed locally at once.
        if (remoteId != null) {
            deletedAt = new Date();
            super.save();
            sync();
        } else {
            deleteDB();
        }
    }

    public void updateSyncFields() {
        if (getId() != null) {
            // Reloads the stored row so syncAt and remoteId reflect what other code has written
            // since, rather than this instance's in-memory values.
            ModelSync<U> old = Model.load(getClass(), getId());
            syncAt = old.syncAt;
            remoteId = old.remoteId;
        }
    }

    /**
     * synchronized only guards calls on this same instance.
     */
    public synchronized void sync() {
        if (canSynchronize()) {
            updateSyncFields();
            if (remoteId == null || deletedAt != null) {
                if (remoteId == null) {
                    DataSender.sendPendingData(RenlaLixApplication.getContext(), new DataSender.SendListener() {
                        @Override
                        public void onInsertsCompleted(DataSender sender) {
                            // DataSender marks each row it inserted as synced.
                        }
                    });
                } else {
                    // On success the row is removed; on failure deletedAt stays set, so
                    // getUnsyncItems still returns it for a later attempt.
                    ApiClient.getInstanceForSync().delete(getMethodName(), getIdName(), remoteId, new Callback() {
                        @Override
                        public void success(Object o, Response response) {
                            deleteDB();
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            ApiClient.log("Não removeu " + getMethodName(), retrofitError);
                        }
                    });
                }
            } else if (syncAt != null && updatedAt.compareTo(syncAt) > 0) {
                ApiClient.getInstanceForSync().update(getMethodName(), getIdName(), remoteId, getObjectApi(), new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        setSyncAt();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        ApiClient.log("Não atualizou " + getMethodName(), retrofitError);
                    }
                });
            }
        }
    }

    /**
     * Checked first in sync; when false, save and delete change only local state.
     */
    public abstract boolean canSynchronize();

    public void deleteDB() {
        try {
            super.delete();
        } catch (SQLiteConstraintException e) {
            // still referenced by other rows: keep it, marked as deleted
            if (deletedAt == null) {
                deletedAt = new Date();
                super.save();
            }
        }
    }

    public void setSyncAt() {
        // super.save is used so updatedAt is not moved past the new syncAt and no further sync is
        // triggered.
        syncAt = new Date();
        super.save();
    }

    public static <T extends Model> List<T> getUnsyncItems(Class<T> modelClass) {
        // Matches rows never sent, never stamped as synced, edited after their last sync, or
        // marked as deleted.
        return new Select().from(modelClass).where(
            "remote_id IS NULL OR sync_at IS NULL OR updated_at > sync_at OR deleted_at IS NOT NULL").execute();
    }
    @Override
    public void saveAndPersistAttributes() {
        // Routes through save so the timestamps and sync run as for any other save.
        save();
    }
    
    public static <T extends BaseModel> void saveAndPersistAttributes(List<T> list) {
    	for (T item : list) {
    		item.saveAndPersistAttributes();
    	}
    }
    
    public static <T extends BaseModel> List<T> getWithSyncStatus(Class<T> modelClass, int syncStatus) {
        // The status number is concatenated into the clause and matched exactly.
        return new Select().from(modelClass).where("sync_status = " + syncStatus).execute();
    }
}
