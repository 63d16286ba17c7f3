package br.com.renlalix.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.renlalix.RenlaLixApplication;
import br.com.renlalix.model.ModelSync;
import br.com.renlalix.model.Patient;
import br.com.renlalix.model.PatientDrug;
import br.com.renlalix.sync.DataSender;
import br.com.renlalix.sync.DataSynchronizerService;

/**
 * Receives the daily sync alarm AlarmHelper.scheduleSync sets.
 */
public class SyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        syncAll();
    }

    /**
     * Downloads the drug and alert lists and uploads the pending patients, then their drugs.
     */
    public static void syncAll() {
        Context context = RenlaLixApplication.getContext();
        context.startService(new Intent(context, DataSynchronizerService.class));
        DataSender.sendPendingData(context, new DataSender.SendListener() {
            @Override
            public void onInsertsCompleted(DataSender sender) {
                // Then the changes and deletes not sent when they were made; whatever fails is
                // still pending for the next sync.
                for (Patient patient : ModelSync.getUnsyncItems(Patient.class))
                    patient.sync();
                for (PatientDrug patientDrug : ModelSync.getUnsyncItems(PatientDrug.class))
                    patientDrug.sync();
            }
        });
    }
}
