/*
 * Shows an alarm as a dialog, rings or vibrates according to the ringer mode, and posts a
 * notification. If nobody reacts within the postpone time, it postpones the alarm on its own. The
 * user can postpone it with the button, a tap outside or the back key, or can open the full
 * AlarmActivity. The saved postponed flag keeps postponement to once per alarm, and the HAS_OPEN
 * preference stops a second dialog from ringing while one is already showing. A new intent either
 * opens the alarm, when it comes from the notification, or replaces the current alarm and restarts
 * the cycle.
 */
package br.com.renlalix.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.alarm.AlarmHelper;
import br.com.renlalix.model.Alarm;
import br.com.renlalix.model.Box;
import br.com.renlalix.model.PatientDrugLog;
import br.com.renlalix.model.PatientDrugTime;

import java.util.Timer;
import java.util.TimerTask;

/**
 * AlarmDialogActivity Class
 *
 * Activity Responsible for triggering and warning the user to check medicine box
 */
public class AlarmDialogActivity extends Activity {
    /**
     * Extra set by showNotification; when it is true, onNewIntent opens the alarm instead of
     * replacing it.
     */
    public static final String NOTIFICATION_PARAM = "IS_NOTIFICATION";
    public static final String HAS_OPEN = "HAS_OPEN";
    Alarm alarm;
    /**
     * Becomes true once postpone has run for the current alarm, and is reset only when onNewIntent
     * swaps in a new alarm.
     */
    boolean postponed = false;

    Vibrator vibrator;
    Ringtone ringtone;

    /**
     * Read in startRinger and used by stopRinger to choose what to stop. Before startRinger runs
     * it is 0, which is RINGER_MODE_SILENT, so stopRinger then does nothing.
     */
    int ringerMode;

    private TimerTask task;
    /**
     * The timer is cancelled on open, on a postpone, on back, on destroy and when the alarm is
     * replaced.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        alarm = (Alarm) getIntent().getSerializableExtra("alarm");
        // A dialog recreated after its alarm was postponed doesn't postpone it again.
        postponed = savedInstanceState != null && savedInstanceState.getBoolean("postponed");
        handleIntent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("postponed", postponed);
    }

    /**
     * Binds texts and buttons only when there is an alarm. The ringer, the timeout and the
     * notification start only for an alarm that has not been postponed.
     */
    public void handleIntent() {
        this.setContentView(R.layout.alarm_dialog);

        // With no alarm, the unbound layout stays on screen and nothing rings.
        if (alarm == null) {
            return;
        }

        findViewById(R.id.alarm_outside_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPostponedClicked();
            }
        });

        ((TextView) findViewById(R.id.textview_title)).setText(AlarmHelper.getAlarmMessage(this));

        String text = alarm.toString() + " - " + alarm.getPatientsDescription();
        ((TextView) findViewById(R.id.textview_message)).setText(text);

        this.findViewById(R.id.button_postpone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPostponedClicked();
            }
        });

        this.findViewById(R.id.button_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAlarm();
            }
        });

        // HAS_OPEN in the "ALARMS" preferences is true from startRinger until onStop. A dialog
        // recreated after its alarm was postponed doesn't ring, reschedule or notify again.
        if (!postponed && !getSharedPreferences("ALARMS", MODE_PRIVATE).getBoolean(HAS_OPEN, false)) {
            //We dont want to re-ring the ringer if it was already open
            startRinger();
            scheduleTask();
            showNotification();
        }
    }

    /**
     * Stops the timeout and the sound, then hands the alarm to AlarmActivity in a new, cleared
     * task without postponing it.
     */
    private void openAlarm() {
        if (timer != null) {
            timer.cancel();
        }

        stopRinger();

        Intent alarmIntent = new Intent(this, AlarmActivity.class);
        alarmIntent.putExtra("alarm", alarm);
        alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alarmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(alarmIntent);
        finish();
    }

    /**
     * Postpones only if that has not been done yet, then closes the dialog.
     */
    private void onPostponedClicked() {
        if (timer != null) {
            timer.cancel();
        }

        stopRinger();

        if (!postponed) {
            postpone();
        }
        finish();
    }

    /**
     * Silent mode makes no sound; normal mode plays the chosen ringtone if one exists. Vibrate
     * mode repeats a pattern of 0 ms wait, 200 ms on and 500 ms off from index 0 until it is
     * cancelled.
     */
    public void startRinger() {
        ringerMode = AlarmHelper.getRingerMode(this);
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                break;

            case AudioManager.RINGER_MODE_NORMAL:
                ringtone = AlarmHelper.getRingtone(this);

                if (ringtone != null) {
                    ringtone.play();
                }
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(new long[]{0, 200, 500}, 0);
                break;
        }

        // commit writes synchronously, so a dialog created right after this already sees the flag.
        this.getSharedPreferences("ALARMS", MODE_PRIVATE).edit().putBoolean(HAS_OPEN, true).commit();
    }


    /**
     * Replaces any pending timeout. The postpone time is taken in seconds, so a value of 300 fires
     * after 300000 ms.
     */
    public void scheduleTask() {
        if (timer != null) {
            timer.cancel();
        }

        if (task != null) {
            task.cancel();
        }

        // Runs on the timer's own thread rather than the UI thread.
        task = new TimerTask() {
            public void run() {
                stopRinger();
                postpone();
            }
        };
        timer = new Timer();
        timer.schedule(task, AlarmHelper.getPostponeTime(this) * 1000);
    }

    public void stopRinger() {
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                break;

            case AudioManager.RINGER_MODE_NORMAL:
                if (ringtone != null)
                    ringtone.stop();
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                vibrator.cancel();
                break;
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Clears HAS_OPEN once the dialog leaves the screen, so the next alarm dialog rings again.
        this.getSharedPreferences("ALARMS", MODE_PRIVATE).edit().putBoolean(HAS_OPEN, false).commit();
    }

    /**
     * The ringer and the auto-postponement end with this instance; a recreated one starts its own
     * unless the alarm was postponed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }

        stopRinger();
    }

    /**
     * Status 2 (postponed) is saved only on the first postponement; later ones just reschedule
     * through AlarmHelper. Synchronized, as the timer's thread and the UI thread may both call it.
     */
    public synchronized void postpone() {
        if (postponed) {
            return;
        }

        if (alarm.countPostponements == 0) {
            // Every drug time in each of the alarm's boxes is marked as postponed for that box's
            // day.
            for (Box box : this.alarm.boxes) {
                for (PatientDrugTime time : box.drugs) {
                    time.saveStatus(box.day, PatientDrugLog.STATUS_POSTPONE);
                }
            }
        }

        // The flag is set right after AlarmHelper reschedules, so any later call returns early.
        AlarmHelper.postponeAlarm(this, alarm);
        postponed = true;
        // The view changes are posted to the UI thread because the caller may be the timer's
        // thread.
        runOnUiThread(new Runnable() {
            public void run() {
                TextView postponeTextView = (TextView) AlarmDialogActivity.this.findViewById(R.id.button_postpone);
                postponeTextView.setText("Adiado");
                postponeTextView.setTextColor(ContextCompat.getColor(AlarmDialogActivity.this, R.color.app_light_font));
                AlarmDialogActivity.this.findViewById(R.id.button_postpone).setEnabled(false);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back counts as a postponement, and the key event still reaches the superclass after
        // finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (timer != null) {
                timer.cancel();
            }

            stopRinger();

            if (!postponed) {
                postpone();
            }

            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A notification tap arrives here when the dialog already exists, and it opens the full
        // alarm.
        if (intent.getBooleanExtra(NOTIFICATION_PARAM, false)) {
            openAlarm();
        } else {
            Alarm newAlarm = (Alarm) intent.getSerializableExtra("alarm");
            // The new alarm replaces the shown one only if it has never been postponed or falls at
            // the same hour and minute. For example, with 08:00 showing, a postponed 07:30 alarm
            // is ignored and the current dialog goes on.
            if (newAlarm.countPostponements == 0
                    || alarm.getHour() == newAlarm.getHour() && alarm.getMinutes() == newAlarm.getMinutes()) {
                if (timer != null) {
                    timer.cancel();
                }

                stopRinger();

                alarm = newAlarm;
                postponed = false;

                // HAS_OPEN is cleared first so that handleIntent rings for the new alarm.
                this.getSharedPreferences("ALARMS", MODE_PRIVATE).edit().putBoolean(HAS_OPEN, false).commit();
                handleIntent();
            }
        }

    }

    /**
     * The notification reopens this activity with NOTIFICATION_PARAM set and disappears when
     * tapped. Its request code is the intent's hashCode, and FLAG_UPDATE_CURRENT refreshes the
     * extras of a matching pending intent. Its id is the alarm id, which AlarmActivity later
     * cancels.
     */
    protected void showNotification() {

        String message = alarm.toString() + " - " + alarm.getPatientsDescription();
        String title = AlarmHelper.getAlarmMessage(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = R.drawable.ic_notification_icon;
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true);

        Intent alarmIntent = new Intent(this, AlarmDialogActivity.class);
        alarmIntent.putExtra("alarm", alarm);
        alarmIntent.putExtra(NOTIFICATION_PARAM, true);
        alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent contentIntent = PendingIntent.getActivity(this, alarmIntent.hashCode(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(contentIntent);
        notificationManager.notify(alarm.getId(), mBuilder.build());
    }
}
