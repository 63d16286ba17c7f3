/*
 * Runs the synchronizers supplied by a subclass one after another each time the service is
 * started, then applies their database work in one pass. startSync gets the list with a listener
 * that sends every completion to onSynchronizerComplete. That method starts the next synchronizer
 * or records the first error. Only when every synchronizer reports finished is performDBOperations
 * called on each of them, in list order, followed by onSyncComplete.
 */
package br.com.renlalix.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;

import retrofit.RetrofitError;

public abstract class SynchronizerService extends Service {
	
	private ArrayList<DataSynchronizer> synchronizers;
	private int currentSynchronizer=-1;
	private RetrofitError retrofitError;

	public SynchronizerService() {
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startSync();
		return START_STICKY;
	}
	
	private void startSync(){
		synchronizers = getSynchronizerList(new DataSynchronizer.SyncListener() {
			
			@Override
			public void onComplete(DataSynchronizer synchronizer) {
				onSynchronizerComplete(synchronizer);
			}
		} );
		
		// With an empty list nothing is started and no completion ever arrives, so neither
		// onSyncComplete nor onSyncError is called.
		currentSynchronizer=0;
		startNextSynchronizer();
	}
	
	private void startNextSynchronizer(){
		if(currentSynchronizer<synchronizers.size()){
			synchronizers.get(currentSynchronizer).start();
			currentSynchronizer++;
		}
	}
	
	/**
	 * Synchronized so that completion callbacks are handled one at a time. Once an error is
	 * stored, every later completion is ignored and no further synchronizer is started, so
	 * onSyncError fires once and the database step does not run.
	 */
	private synchronized void onSynchronizerComplete(DataSynchronizer synchronizer){
		if(retrofitError==null){
			if(synchronizer.getError()==null){
				startNextSynchronizer();
				verifyIfDBOperationsShouldBePerformed();
			} else {
				retrofitError = synchronizer.getError();
				onSyncError(retrofitError);
			}
		}
	}
	
	private void verifyIfDBOperationsShouldBePerformed(){
		for(DataSynchronizer synchronizer : synchronizers){
			if(!synchronizer.isFinished()){
				return;
			}
			
		}
		
		for(DataSynchronizer synchronizer : synchronizers){
			synchronizer.performDBOperations();
		}
		
		onSyncComplete();
	}
	
	protected abstract void onSyncComplete();
	
	protected abstract void onSyncError(RetrofitError error);
	
	protected abstract ArrayList<DataSynchronizer> getSynchronizerList(DataSynchronizer.SyncListener listener);
}
