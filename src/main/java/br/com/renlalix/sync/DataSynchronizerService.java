/*
 * Runs the drug and alert list synchronizers and reports the outcome on the event bus. The base
 * service gets its synchronizers from getSynchronizerList. The error and completion hooks each
 * post an event, then stop the service.
 */
package br.com.renlalix.sync;

import br.com.renlalix.RenlaLixApplication;
import br.com.renlalix.alarm.AlarmHelper;
import br.com.renlalix.util.EventBus;

import java.util.ArrayList;

import retrofit.RetrofitError;

/**
 * Service that synchronizes the drug and alert lists with the server
 * (removed, updated and new records).
 */
public class DataSynchronizerService extends SynchronizerService{

    @Override
    protected ArrayList<DataSynchronizer> getSynchronizerList(DataSynchronizer.SyncListener syncListener) {
        // The list holds the deleter, then the updater, then the getter, and all three share one
        // listener.
        ArrayList<DataSynchronizer> syncList = new ArrayList<>();
        syncList.add(new DataDeleter(getApplicationContext(), syncListener));
        syncList.add(new DataUpdater(getApplicationContext(), syncListener));
        syncList.add(new DataGetter(getApplicationContext(), syncListener));

        return syncList;
    }

    @Override
    protected void onSyncError(RetrofitError retrofitError) {
        EventBus.post(new EventBus.ListsSyncErrorEvent(retrofitError));
        stopSelf();
    }

    @Override
    protected void onSyncComplete() {
        EventBus.post(new EventBus.ListsSyncCompleteEvent());
        // Alarms are rescheduled only after a successful sync, and only when the application
        // context exists.
        if(RenlaLixApplication.getContext() != null){
            AlarmHelper.scheduleAlarms(RenlaLixApplication.getContext());
        }
        stopSelf();
    }
}
