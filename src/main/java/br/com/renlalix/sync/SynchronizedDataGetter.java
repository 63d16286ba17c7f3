package br.com.renlalix.sync;

import android.content.Context;
import android.util.Log;

import br.com.renlalix.api.ApiResponse;
import br.com.renlalix.model.Alert;
import br.com.renlalix.model.BaseModel;
import br.com.renlalix.model.Drug;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Class that gets new records from the server and saves them in the database
 */
public abstract class SynchronizedDataGetter extends DataSynchronizer implements Callback {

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
    // armazena todos os valores a serem salvos no banco
    private ArrayList<Object> models = new ArrayList<>();

    public SynchronizedDataGetter(Context context, SyncListener listener, Class[] classes) {
        this.context = context;
        this.listener = listener;
        this.classes = classes;
    }

    /**
     * Start the synchronization by requesting the new records from the server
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
     * the next class starts at page 1.
     */
    public void makeRequest() {
        // Every page and class of a run uses the same stored date, since it changes only in
        // performDBOperations.
        String syncDate = getLastSyncDate(context, getSynchronizerName());
        Log.e("makeRequest()","LastUpdate: " + syncDate);
        // Past the last class no request is sent, so the count stays at 0 and success reports
        // completion.
        if (currentClass >= classes.length) {
            return;
        } else if (requestData(context, classes[currentClass], syncDate, page, this)) {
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
     * <p>An error can occurs while synchronizing (typically, no network connection, or server error).
     * The synchronization process will stop and the user should be warned of this with the message
     * provided by this method.</p>
     *
     * @return null if no error has occurred, else, the error.
     */
    @Override
    public RetrofitError getError() {
        return retrofitError;
    }

    @Override
    public synchronized void success(Object o, Response response) {
        Log.e("CAIXA SYNC", "success(Object apiResponse, Response response)");
        // valores que vieram do servidor
        ArrayList<Object> values = ((ApiResponse) o).values;
        // verificando se é preciso fazer mais requisições
        if (values.isEmpty()) {
            page = 1;
            currentClass++;
        } else {
            // adicionando os valores para salvar
            models.addAll(((ApiResponse) o).values);
        }

        Log.e("CAIXA SYNC", "response date: " + responseDate);
        // Read before the completion check, so the date is already set when the listener runs.
        if (responseDate == null) {
            responseDate = DataSynchronizer.getDateFromHeaders(response);
        }

        // The count is decreased before the next request is sent. A new request raises it back to
        // 1, so completion is reported only after the last class returns an empty page.
        requestCount--;
        // depois de computado tudo, fazemos uma nova requisição
        makeRequest();

        if (requestCount == 0 && retrofitError == null) {
            listener.onComplete(this);
        }
    }

    @Override
    public synchronized void failure(RetrofitError retrofitError) {
        requestCount--;

        if (this.retrofitError == null) {
            Log.e("CAIXA SYNC", "RETROFIT FAILURE GETTER: " + retrofitError.toString() + "===============");
            this.retrofitError = retrofitError;
            listener.onComplete(this);
        }
    }

    @Override
    public void performDBOperations() {
        Log.e("PerformDBOperations", "Chegou performDBOperations");
        if (responseDate != null) {
            long startTime = System.currentTimeMillis();
            Log.e("PerformDBOperations", "(responseDate != null)");
            // salvando as informações no banco
            ActiveAndroid.beginTransaction();
            try {
                // só salvamos os registros cujo remote id ainda não existe no banco
                List<Alert> listAlert = new Select().from(Alert.class).execute();
                List<Drug> listDrug = new Select().from(Drug.class).execute();

                for(Object obj : models){
                    // Every collected value must be a BaseModel. A failed cast leaves the
                    // transaction uncommitted.
                    BaseModel model = (BaseModel) obj;
                    // The match is on the exact class. Values of any other class are not saved.
                    if(model.getClass() == Alert.class){
                        boolean hasAlready = false;
                        for (Alert alert:listAlert) {
                            // A local row with a null remote id never counts as a match.
                            if(alert.getRemoteId() != null && alert.getRemoteId().equals(model.getRemoteId())){
                                hasAlready = true;
                                break;
                            }
                        }
                        if(!hasAlready){
                            model.save();
                        }
                    }
                    else if(model.getClass() == Drug.class){
                        boolean hasAlready = false;
                        for (Drug drug:listDrug) {
                            if(drug.getRemoteId() != null && drug.getRemoteId().equals(model.getRemoteId())){
                                hasAlready = true;
                                break;
                            }
                        }
                        if(!hasAlready){
                            model.save();
                        }
                    }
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

    protected abstract boolean requestData(Context context, Class clazz, String date, int page, Callback callback);

    protected abstract String getSynchronizerName();
}
