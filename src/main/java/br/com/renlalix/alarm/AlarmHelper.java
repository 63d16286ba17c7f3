package br.com.renlalix.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.support.v4.app.AlarmManagerCompat;

import br.com.renlalix.activity.AlarmDialogActivity;
import br.com.renlalix.model.Alarm;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sets the daily sync and the medicine alarms on the AlarmManager, and keeps the alarm settings.
 */
public class AlarmHelper {

    /**
     * The same preferences file AlarmDialogActivity keeps HAS_OPEN in.
     */
    private static final String PREFERENCES_NAME = "ALARMS";
    private static final String SCHEDULED_IDS = "SCHEDULED_IDS";
    private static final String POSTPONE_TIME = "POSTPONE_TIME";
    private static final String ALARM_MESSAGE = "ALARM_MESSAGE";
    private static final String RINGER_MODE = "RINGER_MODE";

    /**
     * Seconds.
     */
    private static final int DEFAULT_POSTPONE_TIME = 300;
    private static final String DEFAULT_ALARM_MESSAGE = "Hora do remédio";

    /**
     * Alarm ids are the milliseconds since midnight, below one day, so a postponement's request
     * code never meets an alarm's: rescheduling the daily alarm and postponing it don't replace
     * each other.
     */
    private static final int POSTPONED_REQUEST_CODE = 24 * 60 * 60 * 1000;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static PendingIntent getSyncIntent(Context context, int flags) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, SyncReceiver.class), flags);
    }

    public static boolean isScheduledSync(Context context) {
        return getSyncIntent(context, PendingIntent.FLAG_NO_CREATE) != null;
    }

    /**
     * The first run is a day from now, since the app syncs on every start anyway.
     */
    public static void scheduleSync(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, getSyncIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Extras are no part of a PendingIntent's identity, so a null alarm gives the same one, fit to
     * cancel.
     */
    private static PendingIntent getAlarmIntent(Context context, Alarm alarm, int requestCode) {
        Intent intent = new Intent(context, AlarmDialogActivity.class);
        intent.putExtra("alarm", alarm);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void setAlarm(Context context, Alarm alarm, int requestCode, long time) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        AlarmManagerCompat.setExact(alarmManager, AlarmManager.RTC_WAKEUP, time, getAlarmIntent(context, alarm, requestCode));
    }

    /**
     * Sets each alarm of today at its next time, one PendingIntent per alarm id. The ids set are
     * kept, so those of alarms no longer due are cancelled on the next call.
     */
    public static void scheduleAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Set<String> oldIds = getPrefs(context).getStringSet(SCHEDULED_IDS, new HashSet<String>());
        Set<String> ids = new HashSet<String>();

        List<Alarm> alarms = Alarm.generate(new Date());
        alarms.addAll(Alarm.generate(new Date(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY)));
        for (Alarm alarm : alarms) {
            // Each time rings once, at its next instant with drugs due: today's while it is ahead,
            // else tomorrow's, with the drugs due then.
            if (alarm.getDate().getTime() > System.currentTimeMillis() && ids.add(String.valueOf(alarm.getId()))) {
                setAlarm(context, alarm, alarm.getId(), alarm.getDate().getTime());
            }
        }

        for (String id : oldIds) {
            if (!ids.contains(id)) {
                alarmManager.cancel(getAlarmIntent(context, null, Integer.parseInt(id)));
            }
        }

        getPrefs(context).edit().putStringSet(SCHEDULED_IDS, ids).commit();
    }

    /**
     * The alarm keeps its day, so its drugs are still logged on the day they were due.
     */
    public static void postponeAlarm(Context context, Alarm alarm) {
        alarm.countPostponements++;
        setAlarm(context, alarm, POSTPONED_REQUEST_CODE + alarm.getId(),
                System.currentTimeMillis() + getPostponeTime(context) * 1000L);
    }

    /**
     * In seconds.
     */
    public static int getPostponeTime(Context context) {
        return getPrefs(context).getInt(POSTPONE_TIME, DEFAULT_POSTPONE_TIME);
    }

    public static String getAlarmMessage(Context context) {
        return getPrefs(context).getString(ALARM_MESSAGE, DEFAULT_ALARM_MESSAGE);
    }

    public static void setPostponeTime(Context context, int seconds) {
        getPrefs(context).edit().putInt(POSTPONE_TIME, seconds).apply();
    }

    public static void setAlarmMessage(Context context, String message) {
        getPrefs(context).edit().putString(ALARM_MESSAGE, message).apply();
    }

    /**
     * The mode chosen in the drawer, one of AudioManager's RINGER_MODE_* constants.
     */
    public static int getMyRingerMode(Context context) {
        return getPrefs(context).getInt(RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
    }

    public static void setRingerMode(Context context, int ringerMode) {
        getPrefs(context).edit().putInt(RINGER_MODE, ringerMode).commit();
    }

    /**
     * AudioManager numbers the modes from quiet to loud (silent 0, vibrate 1, normal 2), so the
     * lower of the two is the quieter.
     */
    public static int getRingerMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return Math.min(getMyRingerMode(context), audioManager.getRingerMode());
    }

    public static Ringtone getRingtone(Context context) {
        return RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
    }
}
