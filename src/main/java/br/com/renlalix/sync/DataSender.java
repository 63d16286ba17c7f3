package br.com.renlalix.sync;

import android.content.Context;

import br.com.renlalix.api.ApiClient;
import br.com.renlalix.model.BaseModel;
import br.com.renlalix.model.ModelSync;
import br.com.renlalix.model.Patient;
import br.com.renlalix.model.PatientDrug;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Class used to send data (POST) of the classes which have as primary key, their remote id
 */
public class DataSender {

    /**
     * Each step supplies two things: how to send one record, and what to run once every record of
     * the step has succeeded.
     */
    private interface PerformerListener<T extends BaseModel> {
        void performRequest(T data, Callback callback);

        void onComplete();
    }

    /**
     * Insert steps also write the remote id from the server response back to the local row with
     * the given id.
     */
    private interface InsertPerformerListener<T extends BaseModel> extends PerformerListener<T>{
        void updateRemoteId(long id, String remoteId);
    }

    public interface SendListener {
        void onInsertsCompleted(DataSender sender);
    }

    /**
     * There is one shared instance. sendPendingData either starts it or attaches the listener to
     * the run already in progress.
     */
    private static final DataSender senderInstance = new DataSender();

    private Context context;

    private ArrayList<SendListener> listeners = new ArrayList<>();
    /**
     * True before the first run and again after each run ends, whether it succeeded or failed.
     */
    private boolean finished = true;
    /**
     * Responses of the current step that have not arrived yet.
     */
    private int requestCount;
    /**
     * Counts the runs, so that the late responses of an ended run are not counted into the next.
     */
    private int run;
    private RetrofitError retrofitError;

    /**
     * Resets the state and iterates over all the classes (tables in db) sending new data
     */
    private void start(Context context, SendListener listener) {
        finished = false;
        run++;
        this.context = context;
        // The listener is added before any request, so it is notified even if the whole run ends
        // inside this call.
        listeners.add(listener);
        retrofitError = null;

        // Patients go first. PatientDrug records are sent only from the patients step's
        // onComplete, so they are never sent if a patient insert fails.
        insertPatients();

    }

    private void insertPatients() {
        postData(Patient.class, new InsertPerformerListener<Patient>() {

            @Override
            public void performRequest(Patient data, Callback callback) {
                ApiClient.getInstanceForSync().createPatient(data, callback);
            }

            @Override
            public void updateRemoteId(long id, String remoteId) {
                Patient.updateRemoteId(id, remoteId);
            }

            @Override
            public void onComplete() {
                insertPatientDrugs();
            }
        });
    }

    private void insertPatientDrugs() {
        postData(PatientDrug.class, new InsertPerformerListener<PatientDrug>() {

            @Override
            public void performRequest(PatientDrug data, Callback callback) {
                ApiClient.getInstanceForSync().createPatientDrug(data, callback);
            }

            @Override
            public void updateRemoteId(long id, String remoteId) {
                PatientDrug.updateRemoteId(id, remoteId);
            }

            @Override
            public void onComplete() {
                onSendDataComplete();
            }
        });
    }

    /**
     * Both insert steps pass through here. SYNC_STATUS_NOT_CREATED also selects the insert branch
     * in onSuccess.
     */
    private <T extends BaseModel> void postData(Class<T> clazz, PerformerListener requestListener) {
        iterateOverData(clazz, BaseModel.SYNC_STATUS_NOT_CREATED, requestListener);
    }

    private <T extends BaseModel> void iterateOverData(Class<T> clazz, final int syncStatus, final PerformerListener requestListener) {
        List<T> dataSet = BaseModel.getWithSyncStatus(clazz, syncStatus);

        // A step with no pending records completes at once, so the chain moves to the next step
        // without sending a request.
        if(dataSet.isEmpty()) {
            requestListener.onComplete();
        }else{
            // Set before any request is sent, so the responses count down from the full size of
            // the step.
            requestCount = dataSet.size();
            final int sentRun = run;

            for(final T data : dataSet) {
                // All requests of a step are sent at once without waiting for each other, so
                // responses can arrive in any order.
                requestListener.performRequest(data, new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        onSuccess(sentRun, syncStatus, data, o, requestListener);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        if (sentRun == run) {
                            onFailure(retrofitError);
                        }
                    }
                });
            }
        }
    }

    /**
     * The step completes only when the last response arrives and no failure was recorded. For
     * example, 4 records send 4 requests, and the fourth success brings the count to 0. A late
     * response of an ended run still stores its remote id, but counts for no step.
     */
    private <T extends BaseModel> void onSuccess(int sentRun, int syncStatus, T data, Object response, PerformerListener requestListener) {
        boolean current = sentRun == run;
        if (current) {
            requestCount--;
        }

        switch (syncStatus) {
            case BaseModel.SYNC_STATUS_NOT_CREATED:
                // The response body is read as a BaseModel to get the remote id the server
                // assigned.
                onInsertSuccess(data, (BaseModel)response, (InsertPerformerListener)requestListener);
                break;
            default:
                break;
        }

        if (current && requestCount == 0 && retrofitError == null) {
            requestListener.onComplete();
        }
    }

    private synchronized void onInsertSuccess(BaseModel requestedModel, BaseModel responseModel, InsertPerformerListener requestListener) {
        requestListener.updateRemoteId(requestedModel.getId(), responseModel.getRemoteId());
        // Accepted by the server, so synced now, whichever run sent it: later changes go as updates.
        ((ModelSync<?>) Model.load(requestedModel.getClass(), requestedModel.getId())).setSyncAt();
    }

    /**
     * Only the first failure is kept, and it ends the run for every listener. With the error set,
     * onSuccess no longer completes the step.
     */
    private synchronized void onFailure(RetrofitError retrofitError) {
        requestCount--;

        if (this.retrofitError == null) {
            this.retrofitError = retrofitError;
            onSendDataComplete();
        }
    }

    /**
     * Notifies every listener, including those that joined mid-run. Clearing the listeners and
     * setting finished lets the next sendPendingData start a new run.
     */
    private void onSendDataComplete() {
        for (SendListener listener : listeners) {
            listener.onInsertsCompleted(this);
        }
        listeners.clear();
        context = null;
        finished = true;
    }

    /**
     * <p>Indicate if the synchronization is finished or not.</p>
     * <p>If the service is still running, you might want to launch an indeterminate progression
     * UI that blocks the app or notify the user that the app might not work properly.</p>
     *
     * @return true is the synchronization process is finished (or has never been started)
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * <p>
     * An error can occurs while synchronizing (typically, no network connection, or server error).
     * The synchronization process will stop and the user should be warned of this with the message
     * provided by this method.
     * </p>
     * @return null if no error has occurred, else, the error.
     */
    public RetrofitError getError() {
        return retrofitError;
    }

    private void addListener(SendListener sendListener) {
        listeners.add(sendListener);
    }

    /**
     * Starts a new synchronizer or adds the listener of the new request if the previous
     * synchronizer is still running. Check if a sync is running by calling {@link DataSender#isFinished()}
     *
     * @param context the original context from which the request is being made
     * @param listener the listener used to notify that the request has been completed
     */
    public static synchronized void sendPendingData(Context context, SendListener listener) {
        // Synchronized so that the finished check and the start or join that follows cannot
        // interleave with another caller.
        if (senderInstance.isFinished()) {
            senderInstance.start(context, listener);
        } else {
            senderInstance.addListener(listener);
        }
    }
}
