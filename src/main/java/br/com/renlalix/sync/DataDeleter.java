/*
 * Asks the server, page by page, for Drug and then Alert records removed since the date stored
 * under LISTS_DELETER. The base class starts each class at page 1 and moves to the next class when
 * a page comes back empty. It deletes the collected records in performDBOperations.
 */
package br.com.renlalix.sync;

import android.content.Context;

import br.com.renlalix.api.ApiClient;
import br.com.renlalix.model.Alert;
import br.com.renlalix.model.Drug;

import retrofit.Callback;

public class DataDeleter extends SynchronizedDataDeleter {

    public static final String SYNCHRONIZER_NAME = "LISTS_DELETER";

    public DataDeleter(Context context, SyncListener listener) {
        // Remover primeiro os remédios e depois os alertas.
        super(context, listener,new Class[]{Drug.class, Alert.class});
    }

    @Override
    public boolean requestDataForDelete(Context context, Class clazz, String date, int page, Callback callback) {
        // Classes are matched by identity. Returning false tells the base class no request was
        // sent, so it neither counts one nor advances the page.
        if (Drug.class == clazz) {
            ApiClient.getInstanceForSync().getRemovedProducts(date, page, callback);
        } else if (Alert.class == clazz) {
            ApiClient.getInstanceForSync().getRemovedAlerts(date, page, callback);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected String getSynchronizerName() {
        return SYNCHRONIZER_NAME;
    }

    public static void clearSyncDate(Context context) {
        // Storing 0 makes getLastSyncDate fall back to the first-sync date and makes neverSynced
        // report true.
        DataSynchronizer.setPreferredSyncDate(context, SYNCHRONIZER_NAME, null);
    }
}
