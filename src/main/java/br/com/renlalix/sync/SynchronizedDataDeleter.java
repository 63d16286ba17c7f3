package br.com.renlalix.sync;

import android.content.Context;
import android.util.Log;

import br.com.renlalix.api.ApiResponse;
import br.com.renlalix.model.BaseModel;

import com.activeandroid.ActiveAndroid;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Class that removes from the database the records removed on the server
 */
public abstract class SynchronizedDataDeleter extends DataSynchronizer implements Callback {

    /**
     * Stays at -1 until start runs, so isFinished returns false before the first start.
     */
    private int requestCount = -1;
    private int page = -1;
    private int currentClass = -1;
    private RetrofitError retrofitError = null;

    private Context context;
    private SyncListener listener;
    private Class[] classes;
    private Date responseDate;
    // armazena todos os valores a serem removidos do banco
    private ArrayList<Object> models = new ArrayList<>();


    public SynchronizedDataDeleter(Context context, SyncListener listener, Class[] classes) {
        this.context = context;
        this.listener = listener;
        this.classes = classes;
    }

    /**
     * Start the synchronization by requesting the removed records from the server
     */
    @Override
    public void start() {
        requestCount = 0;
        responseDate = null;
        currentClass = 0;
        page = 1;

        makeRequest();
    }

    /**
     * Sends one page for the current class. Pages go 1, 2, 3 until a page comes back empty, then
     * the next class starts at page 1. For example, Drug pages 1 and 2 have values, page 3 is
     * empty, and the next request is Alert page 1.
     */
    public void makeRequest() {
        // Every page and class of a run uses the same stored date, since it changes only in
        // performDBOperations.
        String syncDate = getLastSyncDate(context, getSynchronizerName());

        // Past the last class no request is sent, so the count stays at 0 and success reports
        // completion.
        if (currentClass >= classes.length) {
            return;
        } else if (requestDataForDelete(context, classes[currentClass], syncDate, page, this)) {
            requestCount++;
            page++;
        }
    }

    /**
     * <p>Indicate if the synchronization is finished or not.</p>
     * <p>If the service is still running, you might want to launch an indeterminate progression
     * UI that blocks the app or notify the user that the app might not work properly.</p>
     *
     * @return true is the synchronization process is finished (or has never been started)
     */
    @Override
    public boolean isFinished() {
        return requestCount == 0;
    }

    /**
     * <p>
     * An error can occurs while synchronizing (typically, no network connection, or server error).
     * The synchronization process will stop and the user should be warned of this with the message
     * provided by this method.
     * </p>
     *
     * @return null if no error has occurred, else, the error.
     */
    @Override
    public RetrofitError getError() {
        return retrofitError;
    }

    @Override
    public synchronized void success(Object o, Response response) {
        // valores que vieram do servidor
        ArrayList<Object> values = ((ApiResponse) o).values;
        // verificando se é preciso fazer mais requisições
        if (values.isEmpty()) {
            page = 1;
            currentClass++;
        } else {
            // adicionando os valores para deletar
            models.addAll(((ApiResponse) o).values);
        }

        // The count is decreased before the next request is sent. A new request raises it back to
        // 1, so completion is reported only after the last class returns an empty page.
        requestCount--;
        // depois de computado tudo, fazemos uma nova requisição
        makeRequest();

        if (requestCount == 0 && retrofitError == null) {
            listener.onComplete(this);
        }

        // Only the first response's Version header is kept. While it is null, performDBOperations
        // does nothing.
        if (responseDate == null) {
            responseDate = DataSynchronizer.getDateFromHeaders(response);
        }
    }

    @Override
    public synchronized void failure(RetrofitError error) {
        requestCount--;

        if (retrofitError == null) {
            retrofitError = error;
            Log.e("CAIXA SYNC", "RETROFIT FAILURE DELETER: " + error.toString() + "===============");
            error.printStackTrace();
            listener.onComplete(this);
        }
    }

    /**
     * Does nothing if no response carried a parseable Version header. In that case the stored date
     * stays the same, and the next run asks again from it.
     */
    @Override
    public void performDBOperations() {
        if (responseDate != null) {
            Log.e("DATA DELETER", "perform dboperations ");
            Log.e("DATA DELETER", "models size: " + models.size());
            long startTime = System.currentTimeMillis();

            ActiveAndroid.beginTransaction();
            try {
                if(!models.isEmpty()){
                    Log.e("PerformDB:","Objcets to remove: " + models.size());
                    List<Object> objectsToDelete = BaseModel.selectObjectsToRemove(models);
                    Log.e("PerformDB:","Objcets to remove after check: " + objectsToDelete.size());


                    // Only the filtered list is deleted, not every value the server returned.
                    BaseModel.batchDeletePersistentValue(objectsToDelete);
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }

            long endTime = System.currentTimeMillis();
            Log.e("DATABASE SYNC", "TIMEPASSED: " + Long.toString(endTime - startTime));
            // The stored sync date is the server's date from the Version header, not the device's.
            setPreferredSyncDate(context, getSynchronizerName(), responseDate);
        }
    }

    protected abstract String getSynchronizerName();

    public abstract boolean requestDataForDelete(Context context, Class clazz, String date, int page, Callback callback);
}
