/*
 * Shows the details of the alarm passed in the "alarm" extra. Its notification is dismissed, the
 * title is built from the alarm's date and description, and the list shows its drugs through
 * PatientAlarmAdapter.
 */
package br.com.renlalix.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import br.com.renlalix.R;
import br.com.renlalix.adapter.PatientAlarmAdapter;
import br.com.renlalix.model.Alarm;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * AlarmActivity class
 *
 * Activity responsible for showing the details of the actual Alarm
 */
public class AlarmActivity extends BaseActivity {
    Alarm alarm;

    /**
     * Reads the alarm from the intent on the first call and caches it; later calls return the
     * cached object.
     */
    public Alarm getAlarm() {
        if (alarm == null) {
            alarm = (Alarm) getIntent().getSerializableExtra("alarm");
        }

        return alarm;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_details);

        trackScreen("Alarme");
        runOnUiThread(new Runnable() {
            public void run() {
                dismissNotification();
                SimpleDateFormat dateFormat = new SimpleDateFormat("EE, dd/MMM", Locale.getDefault());
                String date = dateFormat.format(AlarmActivity.this.getAlarm().getDate());
                // Only the first letter is upper-cased and everything else, month name included,
                // is lower-cased.
                date = date.substring(0, 1).toUpperCase() + date.substring(1).toLowerCase();
                AlarmActivity.this.setTitle(date + " - " + AlarmActivity.this.getAlarm().toString());
                ((ListView) AlarmActivity.this.findViewById(R.id.box_drugs)).setAdapter(new PatientAlarmAdapter(AlarmActivity.this, AlarmActivity.this.getAlarm()));
            }
        });
    }

    /**
     * Uses the alarm's id because AlarmDialogActivity posts the notification under that same id.
     */
    protected void dismissNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(this.getAlarm().getId());
    }

}
