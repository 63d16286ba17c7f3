package br.com.renlalix.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import br.com.renlalix.api.ApiDateDeserializer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

/**
 * The superclass that defines the standard behaviour of a synchronizer
 */
public abstract class DataSynchronizer {

    /**
     * Name of the response header whose value, in yyyy-MM-dd, is parsed as the server's data date.
     */
    private static final String HEADER_DATE = "Version";
    private static final String HEADER_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Sync date used when nothing is stored for a synchronizer, that is, when its stored time is
     * 0.
     */
    private static final String FIRST_SYNC_UPDATE_DATE = "2016-04-13";

    public interface SyncListener{
        void onComplete(DataSynchronizer synchronizer);
    }

    private static final String SYNC_PREFERENCES_NAME = "SYNC_PREFERENCES_NAME";

    private static SharedPreferences getPrefs(Context context) {
        // All synchronizers share this one private preferences file, each keyed by its own name.
        return context.getSharedPreferences(SYNC_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
    /**
     * A null date is stored as 0, which getLastSyncDate and neverSynced treat as never synced.
     */
    public static void setPreferredSyncDate(Context context, String syncName, Date date) {
        getPrefs(context).edit()
                .putLong(syncName,date == null ? 0L : date.getTime())
                .commit();
    }

    /**
     * Stores a real nonzero time, unlike a null date, so neverSynced returns false afterwards. If
     * parsing fails, 0 is stored instead.
     */
    public static void setPreferencesFirstSyncDate(Context context, String syncName) {
        //should run only ONE time - set the sync date as the original version from data base
        Date syncDate = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            syncDate = dateFormat.parse(FIRST_SYNC_UPDATE_DATE);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        getPrefs(context).edit()
                .putLong(syncName,syncDate == null ? 0L : syncDate.getTime())
                .commit();
    }

    /**
     * Uses only the first header named Version. If that header's value does not parse, the result
     * is null and later headers are not examined.
     */
    public static Date getDateFromHeaders(Response response){
        for (Header header : response.getHeaders()) {
            Log.e("CAIXA SYNC", "HEADER: " + header.getName() + " Header value: " + header.getValue());
            if (HEADER_DATE.equals(header.getName())) {
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat(HEADER_DATE_FORMAT, Locale.ENGLISH);
                    return dateFormat.parse(header.getValue());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the fixed first date as stored text when the stored time is 0. Otherwise the stored
     * time goes through ApiDateDeserializer.format.
     */
    public static String getLastSyncDate(Context context, String syncName) {
        long time = getPrefs(context).getLong(syncName, 0L);
        if (time == 0L) {
            return FIRST_SYNC_UPDATE_DATE;
        }
        return ApiDateDeserializer.format(new Date(time));
    }

    /**
     * <p>Indicate if this synchronization has never been synced</p>
     *
     * @param context the context requesting that information (usually an Activity)
     * @return true if the preferredSyncDate is 0L
     */
    public static boolean neverSynced(Context context, String syncName) {
        return getPrefs(context).getLong(syncName, 0L) == 0L;
    }

    /**
     * <p>Starts the synchronization requests</p>
     */
    public abstract void start();

    /**
     * <p>Indicate if the synchronization is finished or not.</p>
     * <p>If the service is still running, you might want to launch an indeterminate progression
     * UI that blocks the app or notify the user that the app might not work properly.</p>
     *
     * @return true is the synchronization process is finished (or has never been started)
     */
    public abstract boolean isFinished();

    /**
     * <p>
     * An error can occurs while synchronizing (typically, no network connection, or server error).
     * The synchronization process will stop and the user should be warned of this with the message
     * provided by this method.
     * </p>
     * @return null if no error has occurred, else, the error.
     */
    public abstract RetrofitError getError();

    /**
     * <p>Executes the Database operations. If possible, the operations should be re-run gracefully in case of failure.</p>
     * <p>If a failure occurs (or if one cannot be 100% sure that no Exception or crash could occurs),
     * the DB operations should be put in a separate Thread</p>
     */
    public abstract void performDBOperations();
}
