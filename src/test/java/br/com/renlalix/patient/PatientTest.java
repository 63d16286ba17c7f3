/*
 * Drives the patient screens under Robolectric and checks the scheduling rules behind them. Screen
 * tests build real activities, press views, answer the latest dialog through clickDialog, and pass
 * results between screens with receiveResult. They then read the database back with ActiveAndroid
 * Select queries. Rule tests call Box.generate and Alarm.generate directly and compare compact
 * strings built by describe, describeAlarms and describePage. Alarm tests inspect the shadow
 * AlarmManager: alarms() keeps activity PendingIntents, alarm() finds one by request code, and
 * savedIntent() recovers the Alarm serialized inside it.
 */
package br.com.renlalix.patient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import br.com.renlalix.R;
import br.com.renlalix.TestSupport;
import br.com.renlalix.activity.AlarmActivity;
import br.com.renlalix.activity.AlarmDialogActivity;
import br.com.renlalix.activity.BoxDetailsActivity;
import br.com.renlalix.activity.DrugsActivity;
import br.com.renlalix.activity.FrequencyActivity;
import br.com.renlalix.activity.MainActivity;
import br.com.renlalix.activity.PatientActivity;
import br.com.renlalix.activity.PatientCalendarActivity;
import br.com.renlalix.activity.PatientTimeActivity;
import br.com.renlalix.activity.PosologyActivity;
import br.com.renlalix.adapter.BoxDetailsAdapter;
import br.com.renlalix.adapter.DayViewPager;
import br.com.renlalix.alarm.AlarmHelper;
import br.com.renlalix.fragments.DrugsHistoryFragment;
import br.com.renlalix.fragments.DrugsInUseFragment;
import br.com.renlalix.model.Alarm;
import br.com.renlalix.model.Box;
import br.com.renlalix.model.Drug;
import br.com.renlalix.model.Frequency;
import br.com.renlalix.model.Patient;
import br.com.renlalix.model.PatientDrug;
import br.com.renlalix.model.PatientDrugLog;
import br.com.renlalix.model.PatientDrugTime;
import br.com.renlalix.model.PatientTime;
import br.com.renlalix.picker.PickerColorsView;
import br.com.renlalix.picker.PickerDialog;
import br.com.renlalix.picker.PickerTimeDialog;
import br.com.renlalix.util.Helper;

import com.activeandroid.Model;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/**
 * Patients, their calendar, box details, drugs screen, the alarm screens and the rules under them
 * (Box.generate, Alarm, AlarmHelper.scheduleAlarms).
 */
@RunWith(RobolectricTestRunner.class)
public class PatientTest {

    /**
     * Milliseconds in an hour; DAY is therefore 86,400,000, used to shift expected trigger times
     * by one day.
     */
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    /**
     * Added to an Alarm id to get the request code its postponed copy is expected under; its value
     * equals one day in milliseconds, 86,400,000.
     */
    private static final int POSTPONED_CODE = 24 * 60 * 60 * 1000;

    @Test
    public void createsPatientWithNewTime() {
        // Built with a bare intent and no patient extra, so the screen creates a patient; the
        // options menu is then expected to have no delete item.
        PatientActivity activity = Robolectric.buildActivity(PatientActivity.class,
                new Intent(app(), PatientActivity.class)).setup().get();
        // A PopupMenu supplies a real Menu instance to hand to onCreateOptionsMenu; the anchor is
        // just any view of the activity.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.next_btn)).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.menu_delete));

        // goToNewTime starts the time screen for a result; that intent is replayed into a
        // separately built PatientTimeActivity, which stands in for the started screen.
        activity.goToNewTime(null);
        Intent timeIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        PatientTimeActivity timeActivity = Robolectric.buildActivity(PatientTimeActivity.class, timeIntent).setup().get();
        ((TextView) timeActivity.findViewById(R.id.patient_time_label)).setText("Lanche");
        // 08:00 is one of the default times
        pickTime(timeActivity, 8, 0);
        // A time equal to an existing one is refused with a toast, and the screen stays open so
        // the next pick can succeed.
        assertEquals(timeActivity.getString(R.string.patient_time_exists), ShadowToast.getTextOfLatestToast());
        assertFalse(timeActivity.isFinishing());
        pickTime(timeActivity, 9, 15);
        // Feeds the time screen's result intent back to the patient screen, as if it had finished,
        // which adds 09:15 Lanche to the unsaved patient's list.
        shadowOf(activity).receiveResult(timeIntent, Activity.RESULT_OK, shadowOf(timeActivity).getResultIntent());

        ((TextView) activity.findViewById(R.id.patient_name)).setText("Maria");
        // The birth date field opens its picker on ACTION_DOWN rather than on click, hence the
        // synthetic touch event.
        activity.findViewById(R.id.patient_female).performClick();
        // Cancel picks no birth date
        activity.findViewById(R.id.patient_birth_day)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // Validation runs on accept and fails without a birth date, so nothing reaches the
        // database.
        shadowOf(activity).clickMenuItem(R.id.menu_accept);
        // No birth date yet
        assertEquals(activity.getString(R.string.model_is_not_valid), ShadowToast.getTextOfLatestToast());
        assertTrue(Patient.getPatients().isEmpty());

        activity.findViewById(R.id.patient_birth_day)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The positive button with no row changed yields the date asserted below, 1 January 1980.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // next_btn submits like menu_accept; this time validation passes and the screen finishes.
        activity.findViewById(R.id.next_btn).performClick();

        assertTrue(activity.isFinishing());
        Patient saved = Patient.getPatients().get(0);
        assertEquals("Maria", saved.name);
        assertEquals(((TextView) activity.findViewById(R.id.patient_female)).getText().toString(), saved.gender);
        assertTrue(Helper.isSameDate(day(1980, Calendar.JANUARY, 1), saved.birthDate));
        // Five default times plus the added 09:15, kept in clock order, so Lanche lands between
        // 08:00 and 12:00.
        assertEquals("07:30 Ao acordar|08:00 Desjejum|09:15 Lanche|12:00 Almoço|20:00 Jantar|23:30 Ao dormir",
                describeTimes(saved.getTimes()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The saved patient is returned in the result intent under PATIENT_PARAM, equal to the
        // stored row.
        assertEquals(saved, shadowOf(activity).getResultIntent().getSerializableExtra(PatientActivity.PATIENT_PARAM));
    }

    @Test
    public void editsPatientAndItsTimes() {
        // Rows of the times list follow clock order, so position 0 is 08:00 Desjejum and position
        // 1 is 12:00 Almoço.
        Patient patient = patient("Maria");
        time(patient, "Desjejum", 8, 0);
        PatientTime lunch = time(patient, "Almoço", 12, 0);
        time(patient, "Jantar", 20, 0);
        // editIntent carries the patient and is_editing, so the screen opens prefilled with the
        // stored name and times.
        PatientActivity activity = Robolectric.buildActivity(PatientActivity.class, editIntent(patient)).setup().get();
        assertEquals("Maria", ((TextView) activity.findViewById(R.id.patient_name)).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.patient_times_list);

        // getView builds a fresh row bound to position 1; its edit button opens the time screen
        // prefilled with Almoço.
        list.getAdapter().getView(1, null, list).findViewById(R.id.patient_time_edit).performClick();
        Intent timeIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        PatientTimeActivity timeActivity = Robolectric.buildActivity(PatientTimeActivity.class, timeIntent).setup().get();
        TextView label = (TextView) timeActivity.findViewById(R.id.patient_time_label);
        assertEquals("Almoço", label.getText().toString());
        label.setText("Lanche");
        // Moves the edited time to 15:30 under the new label Lanche and accepts the time screen.
        pickTime(timeActivity, 15, 30);
        shadowOf(activity).receiveResult(timeIntent, Activity.RESULT_OK, shadowOf(timeActivity).getResultIntent());

        // Removing row 0 asks for confirmation, and the 08:00 row is expected gone from the
        // database as soon as it is confirmed, before the patient is accepted.
        list.getAdapter().getView(0, null, list).findViewById(R.id.patient_time_remove).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertNull(PatientTime.getTime(patient.getId(), 8, 0));

        ((TextView) activity.findViewById(R.id.patient_name)).setText("Maria Souza");
        shadowOf(activity).clickMenuItem(R.id.menu_accept);

        assertTrue(activity.isFinishing());
        assertEquals("Maria Souza", Patient.getPatientById(patient.getId()).name);
        assertEquals("15:30 Lanche|20:00 Jantar", describeTimes(Patient.getTimes(patient.getId())));
        // An edited time keeps its row id: the 15:30 row is the former Almoço, not a new record.
        assertEquals(lunch.getId(), PatientTime.getTime(patient.getId(), 15, 30).getId());
    }

    @Test
    public void deletesPatientWithItsTimesDrugsAndLogs() {
        Patient patient = patient("Maria");
        time(patient, "Desjejum", 8, 0);
        // Alarm-enabled daily drug at 08:00 begun five days ago; saving it is expected to schedule
        // exactly one alarm.
        PatientDrug drug = drug(patient, newDrug("Dipirona"), daily(), daysFromNow(-5), null, true, 8, 0);
        // A dose log gives the deletion one more level to cascade through: patient, times,
        // prescriptions, drug times and logs.
        drug.getTimes().get(0).saveStatus(new Date(), PatientDrugLog.STATUS_USED);
        assertEquals(1, alarms().size());
        PatientActivity activity = Robolectric.buildActivity(PatientActivity.class, editIntent(patient)).setup().get();

        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        // The delete menu item asks for confirmation; only the positive button removes anything.
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(PatientActivity.PATIENT_DELETED, false));
        assertNull(Patient.getPatientById(patient.getId()));
        assertEquals(0, new Select().from(PatientTime.class).execute().size());
        assertEquals(0, new Select().from(PatientDrug.class).execute().size());
        assertEquals(0, new Select().from(PatientDrugTime.class).execute().size());
        assertEquals(0, new Select().from(PatientDrugLog.class).execute().size());
        // Removing the patient's only alarmed drug also cancels its scheduled alarm.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void calendarPagesDaysAndShowsTheirBoxes() {
        // 4 March 2024 is a Monday, and week("2") selects Mondays, matching Calendar.MONDAY, whose
        // value is 2.
        Date monday = day(2024, Calendar.MARCH, 4);
        Patient patient = patient("Maria");
        time(patient, "Desjejum", 8, 0);
        // Dipirona daily at 08:00 and 20:00; Insulina only on Mondays at 08:00.
        drug(patient, newDrug("Dipirona"), daily(), monday, null, false, 8, 0, 20, 0);
        drug(patient, newDrug("Insulina"), week("2"), monday, null, false, 8, 0);
        // The calendar opens on box_day, so the pager's current page is Monday.
        Intent intent = new Intent(app(), PatientCalendarActivity.class).putExtra("patient", patient)
                .putExtra("box_day", monday);
        PatientCalendarActivity activity = Robolectric.buildActivity(PatientCalendarActivity.class, intent).setup().get();
        DayViewPager pager = (DayViewPager) activity.findViewById(R.id.box_pager);
        assertEquals("Maria", ((TextView) activity.findViewById(R.id.patient_name)).getText().toString());

        // The 08:00 row joins the patient's Desjejum label with both drugs; 20:00 has no patient
        // time, so it shows the time alone.
        assertEquals("08:00 - Desjejum Dipirona Insulina|20:00 Dipirona", describePage(activity, pager));
        activity.findViewById(R.id.day_next).performClick();
        // day_next moves the pager one day and updates the day header to show 05.
        assertTrue(Helper.isSameDate(day(2024, Calendar.MARCH, 5), pager.getDay()));
        assertTrue(((TextView) activity.findViewById(R.id.day)).getText().toString().contains("05"));
        assertEquals("08:00 - Desjejum Dipirona|20:00 Dipirona", describePage(activity, pager));
        // Two steps back from Tuesday land on Sunday 3 March, before both drugs start, so the page
        // shows its empty text.
        activity.findViewById(R.id.day_prev).performClick();
        activity.findViewById(R.id.day_prev).performClick();
        assertEquals("", describePage(activity, pager));

        // A box opens its details
        activity.findViewById(R.id.day_next).performClick();
        // Returns to Monday and builds that page to reach its box list.
        ListView boxes = (ListView) page(activity, pager).findViewById(R.id.box_day_item);
        // Row 0 is Monday's 08:00 box; clicking it starts BoxDetailsActivity with the box, holding
        // both drugs, and the day as extras.
        boxes.getAdapter().getView(0, null, boxes).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(BoxDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(2, ((Box) details.getSerializableExtra(BoxDetailsActivity.BOX_PARAM)).drugs.size());
        assertTrue(Helper.isSameDate(monday, (Date) details.getSerializableExtra(BoxDetailsActivity.BOX_DAY_PARAM)));
    }

    @Test
    public void boxDetailsLogsDoses() {
        Date today = new Date();
        Patient patient = patient("Maria");
        drug(patient, newDrug("Dipirona"), daily(), daysFromNow(-5), null, false, 8, 0);
        drug(patient, newDrug("Insulina"), daily(), daysFromNow(-5), null, false, 8, 0);
        // Today serves both as the day and as the check date; get(0) is the single 08:00 box
        // holding both drugs.
        Box box = Box.generate(patient, today, today, false, false).get(0);
        Intent intent = new Intent(app(), BoxDetailsActivity.class).putExtra("box_day", today).putExtra("box", box);
        BoxDetailsActivity activity = Robolectric.buildActivity(BoxDetailsActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.box_drugs);
        assertEquals(2, list.getAdapter().getCount());
        PatientDrugTime first = (PatientDrugTime) list.getAdapter().getItem(0);
        PatientDrugTime second = (PatientDrugTime) list.getAdapter().getItem(1);

        // Use on row 0 and ignore on row 1 each save a log for today against that drug time.
        list.getAdapter().getView(0, null, list).findViewById(R.id.log_use).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.log_ignore).performClick();
        assertEquals(PatientDrugLog.STATUS_USED, first.getStatus(today));
        assertEquals(PatientDrugLog.STATUS_IGNORED, second.getStatus(today));
        // Only the used dose sets its prescription's used column to 1.
        assertEquals(1, new Select().from(PatientDrug.class).where("used = 1").execute().size());
        TextView use = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.log_use);
        // Once logged, the use button's text is expected to start with the confirmed-use string.
        assertTrue(use.getText().toString().startsWith(activity.getString(R.string.time_details_drug_use_ok)));

        // One log per time and day: a second choice replaces the first
        list.getAdapter().getView(0, null, list).findViewById(R.id.log_ignore).performClick();
        assertEquals(PatientDrugLog.STATUS_IGNORED, first.getStatus(today));
        assertEquals(2, new Select().from(PatientDrugLog.class).execute().size());

        // Future days can't be logged yet
        Date tomorrow = daysFromNow(1);
        // An adapter built straight from tomorrow's box, without an activity, is enough to check
        // the buttons' enabled state.
        View row = new BoxDetailsAdapter(Box.generate(patient, tomorrow, tomorrow, false, false).get(0))
                .getView(0, null, list);
        assertFalse(row.findViewById(R.id.log_use).isEnabled());
        assertFalse(row.findViewById(R.id.log_ignore).isEnabled());

        // A box holds only the drugs of its own minute, not the hour's earlier ones
        drug(patient, newDrug("Losartana"), daily(), daysFromNow(-5), null, false, 8, 30);
        // With 08:30 added, today's boxes are 08:00 then 08:30; index 1 is the 08:30 box, which
        // the screen labels by its time.
        intent.putExtra("box", Box.generate(patient, today, today, false, false).get(1));
        activity = Robolectric.buildActivity(BoxDetailsActivity.class, intent).setup().get();
        assertEquals(1, ((ListView) activity.findViewById(R.id.box_drugs)).getAdapter().getCount());
        assertEquals("08:30", ((TextView) activity.findViewById(R.id.box_label)).getText().toString());
    }

    @Test
    public void drugsScreenRestoresDeletesAndSuspends() {
        Patient patient = patient("Maria");
        Drug losartana = newDrug("Losartana");
        // Amoxicilina ran from 20 to 10 days ago and Losartana from 40 to 30 days ago, each with
        // one used dose logged the day before its end.
        PatientDrug old = usedDrug(patient, newDrug("Amoxicilina"), -20, -10);
        usedDrug(patient, losartana, -40, -30);
        ActivityController<DrugsActivity> controller = Robolectric.buildActivity(DrugsActivity.class,
                new Intent(app(), DrugsActivity.class).putExtra("patient", patient)).setup();
        // Prescribed meanwhile, it shows once the screen is turned: the pages shown again are the
        // ones the screen fills and listens to
        PatientDrug inUse = drug(patient, losartana, daily(), daysFromNow(-10), null, true, 8, 0);
        // recreate rebuilds the activity from its saved state; TestSupport.idle then drains queued
        // work before the tabs are read.
        DrugsActivity activity = controller.recreate().get();
        TestSupport.idle();
        // fragment() looks the two tabs up by class among the fragments the manager holds after
        // recreation.
        DrugsInUseFragment inUseTab = fragment(activity, DrugsInUseFragment.class);
        DrugsHistoryFragment historyTab = fragment(activity, DrugsHistoryFragment.class);
        ListView inUseList = (ListView) inUseTab.getView().findViewById(R.id.drugs);
        ListView historyList = (ListView) historyTab.getView().findViewById(R.id.drugs);
        assertEquals(Arrays.asList(inUse), inUseTab.getAdapter().getDrugs());
        // Both finished treatments are listed, with Amoxicilina at position 0, so position 1 is
        // Losartana.
        assertEquals(2, historyTab.getAdapter().getCount());
        assertEquals(old, historyTab.getAdapter().getItem(0));

        // Restoring a drug the patient still uses is refused; another one opens its edit
        historyTab.getAdapter().getView(1, null, historyList).findViewById(R.id.restore).performClick();
        assertEquals(activity.getString(R.string.patient_is_using_drug), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Restoring Amoxicilina opens PosologyActivity in edit mode on that same prescription.
        historyTab.getAdapter().getView(0, null, historyList).findViewById(R.id.restore).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(PosologyActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(old, edit.getSerializableExtra(PatientDrug.PATIENT_DRUG_PARAM));
        assertTrue(edit.getBooleanExtra("is_editing", false));

        // Deleting row 0 removes Amoxicilina and its log, leaving only Losartana's log and a
        // single history row.
        historyTab.getAdapter().getView(0, null, historyList).findViewById(R.id.delete).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertNull(Model.load(PatientDrug.class, old.getId()));
        assertEquals(1, new Select().from(PatientDrugLog.class).execute().size());
        assertEquals(1, historyTab.getAdapter().getCount());

        // One alarm exists, from inUse, the only alarm-enabled prescription.
        assertEquals(1, alarms().size());
        // Interrupting the in-use drug, once confirmed, is expected to suspend it, turn its alarm
        // off, end it no later than now and cancel that alarm.
        inUseTab.getAdapter().getView(0, null, inUseList).findViewById(R.id.interrupt).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Reloaded from the database so the asserts read the stored values, not the in-memory
        // inUse object.
        PatientDrug suspended = new Select().from(PatientDrug.class).where("Id = ?", inUse.getId()).executeSingle();
        assertTrue(suspended.suspend);
        assertFalse(suspended.alarm);
        assertFalse(suspended.dateEnd.after(new Date()));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void drugsHistorySentByEmail() {
        Patient patient = patient("Maria");
        usedDrug(patient, newDrug("Amoxicilina"), -20, -10);
        ActivityController<DrugsActivity> controller = Robolectric.buildActivity(DrugsActivity.class,
                new Intent(app(), DrugsActivity.class).putExtra("patient", patient)).setup();
        DrugsActivity activity = controller.get();
        TestSupport.idle();

        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(DrugsActivity.DRUGS_HISTORY_FRAGMENT).select();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        // Confirming shares the history as text/plain through ACTION_SEND wrapped in a chooser,
        // with the drug name in the body.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.alert_drug_history_title_email), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Amoxicilina"));

        // The screen turns while the list is formatted: the retained page is detached by the time
        // the worker reads its texts
        List<Runnable> formatting = new ArrayList<>();
        // Queued AsyncTask bodies are collected instead of run, so the test decides when the
        // formatting step executes.
        ShadowPausedAsyncTask.overrideExecutor(formatting::add);
        fragment(activity, DrugsHistoryFragment.class).showAlertSendForEmailDrugs();
        // Pause, save state, stop, retain and destroy together reproduce a configuration change
        // while the task is still pending.
        controller.pause().saveInstanceState(new Bundle()).stop();
        activity.onRetainNonConfigurationInstance();
        controller.destroy();
        // The formatting body runs only after the activity is destroyed; with no assert, the test
        // passes if this and the following idle throw nothing.
        formatting.get(0).run();
        TestSupport.idle();
    }

    @Test
    public void alarmDialogPostponesAndOpensDetails() {
        // Two hours ahead at a whole minute, so today's alarm for that time is still due.
        Calendar at = minute(2 * HOUR);
        Patient patient = patient("Ana");
        PatientDrug dipirona = drug(patient, newDrug("Dipirona"), daily(), daysFromNow(-1), null, true, hour(at), min(at));
        PatientDrug insulina = drug(patient, newDrug("Insulina"), daily(), daysFromNow(-1), null, true, hour(at), min(at));
        // Both drugs share one time, so the single alarm holds both; the saved intent carries the
        // Alarm under "alarm".
        Intent ring = savedIntent(alarms().get(0));
        Alarm alarm = (Alarm) ring.getSerializableExtra("alarm");
        Date day = alarm.boxes.get(0).day;

        AlarmDialogActivity dialog = Robolectric.buildActivity(AlarmDialogActivity.class, ring).setup().get();
        // The message is the alarm's text followed by the patient name.
        assertEquals(alarm + " - Ana", ((TextView) dialog.findViewById(R.id.textview_message)).getText().toString());
        // Taken before the click so the postponed trigger time can be bracketed between the two
        // clocks plus the delay.
        long before = System.currentTimeMillis();
        dialog.findViewById(R.id.button_postpone).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(PatientDrugLog.STATUS_POSTPONE, status(dipirona, day));
        assertEquals(PatientDrugLog.STATUS_POSTPONE, status(insulina, day));
        // Postponing schedules a new alarm under POSTPONED_CODE plus the alarm id, firing
        // getPostponeTime seconds later, converted to milliseconds.
        ScheduledAlarm postponed = alarm(POSTPONED_CODE + alarm.getId());
        long delay = AlarmHelper.getPostponeTime(app()) * 1000L;
        assertTrue(postponed.triggerAtTime >= before + delay && postponed.triggerAtTime <= System.currentTimeMillis() + delay);
        Alarm again = (Alarm) savedIntent(postponed).getSerializableExtra("alarm");
        // The rescheduled Alarm records one postponement.
        assertEquals(1, again.countPostponements);

        // Postponed again (back key): a dose logged meanwhile keeps its log
        dipirona.getTimes().get(0).saveStatus(day, PatientDrugLog.STATUS_USED);
        // Built from the same saved intent; the back key postpones again and is expected to raise
        // the count on again, the Alarm read from that intent, to 2.
        AlarmDialogActivity second = Robolectric.buildActivity(AlarmDialogActivity.class, savedIntent(postponed)).setup().get();
        second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, again.countPostponements);
        assertEquals(PatientDrugLog.STATUS_USED, status(dipirona, day));

        AlarmDialogActivity third = Robolectric.buildActivity(AlarmDialogActivity.class, savedIntent(postponed)).setup().get();
        // The view button opens AlarmActivity on the same alarm id and closes the dialog.
        third.findViewById(R.id.button_view).performClick();
        Intent details = shadowOf(third).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(alarm.getId(), ((Alarm) details.getSerializableExtra("alarm")).getId());
        assertTrue(third.isFinishing());
    }

    @Test
    public void alarmDetailsLogsUseIgnoreAndPostpone() {
        Calendar at = minute(2 * HOUR);
        Patient ana = patient("Ana");
        drug(ana, newDrug("Dipirona"), daily(), daysFromNow(-1), null, true, hour(at), min(at));
        drug(ana, newDrug("Insulina"), daily(), daysFromNow(-1), null, true, hour(at), min(at));
        // Bia's drug at the same minute puts a second box, for another patient, into the same
        // alarm.
        drug(patient("Bia"), newDrug("Losartana"), daily(), daysFromNow(-1), null, true, hour(at), min(at));
        Alarm alarm = (Alarm) savedIntent(alarms().get(0)).getSerializableExtra("alarm");
        // Box 0 is Ana's with two drugs and box 1 is Bia's with one; the list shows one row per
        // box.
        PatientDrugTime first = alarm.boxes.get(0).drugs.get(0);
        PatientDrugTime second = alarm.boxes.get(0).drugs.get(1);
        PatientDrugTime third = alarm.boxes.get(1).drugs.get(0);
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class,
                new Intent(app(), AlarmActivity.class).putExtra("alarm", alarm)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.box_drugs);
        assertEquals(2, list.getAdapter().getCount());

        // clickAlarmLog always hits the first drug of the first row: use logs Ana's first drug,
        // which leaves the row, so ignore hits her second, and the emptied box leaves the list.
        clickAlarmLog(list, R.id.log_use);
        clickAlarmLog(list, R.id.log_ignore);
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(activity.isFinishing());
        // Postponing Bia's remaining drug empties the list, which finishes the screen and starts
        // MainActivity.
        clickAlarmLog(list, R.id.log_wait);

        Date day = alarm.getDate();
        assertEquals(PatientDrugLog.STATUS_USED, first.getStatus(day));
        assertEquals(PatientDrugLog.STATUS_IGNORED, second.getStatus(day));
        assertEquals(PatientDrugLog.STATUS_POSTPONE, third.getStatus(day));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The postponed alarm carries only the still-pending drug, in a single box.
        Alarm postponed = (Alarm) savedIntent(alarm(POSTPONED_CODE + alarm.getId())).getSerializableExtra("alarm");
        assertEquals(1, postponed.boxes.size());
        assertEquals(Arrays.asList(third), postponed.boxes.get(0).drugs);
    }

    @Test
    public void ringerModeIsTheQuieterOfAppAndDevice() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Rows are {app mode, device mode, expected}: the result is the quieter of the two, e.g.
        // app VIBRATE with device NORMAL gives VIBRATE, and app SILENT with device VIBRATE gives
        // SILENT.
        int[][] cases = {
                {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_NORMAL},
                {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE},
                {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_SILENT},
                {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT}};
        for (int[] c : cases) {
            AlarmHelper.setRingerMode(app(), c[0]);
            audio.setRingerMode(c[1]);
            assertEquals(c[2], AlarmHelper.getRingerMode(app()));
        }

        // Vibrate chosen in the app: the alarm dialog vibrates until postponed
        AlarmHelper.setRingerMode(app(), AudioManager.RINGER_MODE_VIBRATE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Calendar at = minute(2 * HOUR);
        drug(patient("Ana"), newDrug("Dipirona"), daily(), daysFromNow(-1), null, true, hour(at), min(at));
        Intent ring = savedIntent(alarms().get(0));
        ActivityController<AlarmDialogActivity> controller = Robolectric.buildActivity(AlarmDialogActivity.class, ring).setup();
        ShadowVibrator vibrator = shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE));
        // Opening the dialog starts the vibrator with the pattern checked below; postponing stops
        // it.
        assertTrue(vibrator.isVibrating());
        assertArrayEquals(new long[] {0, 200, 500}, vibrator.getPattern());
        controller.get().findViewById(R.id.button_postpone).performClick();
        assertFalse(vibrator.isVibrating());
        controller.pause().stop().destroy();

        // Destroyed while vibrating, e.g. by the system: the vibration ends with it
        AlarmHelper.setPostponeTime(app(), 1);
        // A fresh dialog from the same ring intent starts vibrating again, and destroying it is
        // expected to stop the vibrator.
        controller = Robolectric.buildActivity(AlarmDialogActivity.class, ring).setup();
        assertTrue(vibrator.isVibrating());
        controller.pause().stop().destroy();
        assertFalse(vibrator.isVibrating());

        // Postponed by its timer, then recreated (rotated): the new one doesn't ring again
        controller = Robolectric.buildActivity(AlarmDialogActivity.class, ring).setup();
        TextView postpone = (TextView) controller.get().findViewById(R.id.button_postpone);
        // The postpone button is expected to become disabled once the timer postpones; idleUntil
        // advances queued work until then.
        TestSupport.idleUntil(() -> !postpone.isEnabled());
        // recreate builds a new instance from saved state, and that instance is expected not to
        // start the vibrator again.
        controller.recreate();
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void boxesFollowTheThreeFrequencyTypes() {
        Patient patient = patient("Maria");
        time(patient, "Desjejum", 8, 0);
        time(patient, "Almoço", 12, 0);
        Date monday = day(2024, Calendar.MARCH, 4);
        Date tuesday = day(2024, Calendar.MARCH, 5);
        Date wednesday = day(2024, Calendar.MARCH, 6);
        Date thursday = day(2024, Calendar.MARCH, 7);
        // A is daily at 08:00 and 20:00, started well before every checked day.
        drug(patient, newDrug("A"), daily(), day(2024, Calendar.JANUARY, 1), null, false, 8, 0, 20, 0);
        // Mondays only
        drug(patient, newDrug("B"), week("2"), day(2024, Calendar.JANUARY, 1), null, false, 8, 0);
        // Two days on, one off, from Monday
        drug(patient, newDrug("C"), new Frequency(Frequency.TYPE_PERIODIC, "2+1", 1, null, 2, 1), monday, null, false, 6, 30);
        // Starts on Tuesday at 10:00
        drug(patient, newDrug("E"), daily(), new Date(tuesday.getTime() + 10 * HOUR), null, false, 12, 0);

        // Monday: C on its first on-day and B on its weekday; with the fourth argument false,
        // Almoço is dropped because no drug falls at 12:00.
        assertEquals("06:30 C|08:00 Desjejum A B|20:00 A", describe(Box.generate(patient, monday, monday, false, false)));
        assertEquals("06:30 C|08:00 Desjejum A B|12:00 Almoço|20:00 A",
                describe(Box.generate(patient, monday, monday, true, false)));
        // Tuesday: C's second on-day, B absent, and E present at 12:00 because it started at 10:00
        // that day.
        assertEquals("06:30 C|08:00 Desjejum A|12:00 Almoço E|20:00 A",
                describe(Box.generate(patient, tuesday, tuesday, false, false)));
        // Wednesday is C's off day in its 2+1 cycle.
        assertEquals("08:00 Desjejum A|12:00 Almoço E|20:00 A",
                describe(Box.generate(patient, wednesday, wednesday, false, false)));
        // Thursday begins C's next cycle, so it returns.
        assertEquals("06:30 C|08:00 Desjejum A|12:00 Almoço E|20:00 A",
                describe(Box.generate(patient, thursday, thursday, false, false)));
        // No check date: every frequency counts
        assertEquals("06:30 C|08:00 Desjejum A B|12:00 Almoço E|20:00 A",
                describe(Box.generate(patient, wednesday, null, false, false)));
    }

    @Test
    public void alarmsGroupBoxesByTimeAndRescheduleWhatIsStillDue() {
        Patient ana = patient("Ana");
        Patient bia = patient("Bia");
        // X alarms at 08:00 and 20:00; Q at 08:00 has alarm false and is expected to be left out
        // of every alarm.
        PatientDrug x = drug(ana, newDrug("X"), daily(), daysFromNow(-1), null, true, 8, 0, 20, 0);
        drug(ana, newDrug("Q"), daily(), daysFromNow(-1), null, false, 8, 0);
        // Ends before tomorrow's alarms
        drug(bia, newDrug("Y"), daily(), daysFromNow(-1), Helper.beginOfDay(daysFromNow(1)), true, 6, 30, 8, 0);
        // W shares 08:00 with Ana's X, so that alarm holds two boxes, one per patient.
        drug(bia, newDrug("W"), daily(), daysFromNow(-1), null, true, 8, 0);
        // Starts tomorrow
        drug(ana, newDrug("S"), daily(), Helper.beginOfDay(daysFromNow(1)), null, true, 8, 0);

        // One Alarm per distinct time, with a box per patient; describeAlarms sorts the drug names
        // inside each box.
        List<Alarm> alarms = Alarm.generate(new Date());
        assertEquals("06:30 Bia: Y|08:00 Ana: X, Bia: W Y|20:00 Ana: X", describeAlarms(alarms));
        // Tomorrow Y has ended and S has started.
        assertEquals("08:00 Ana: S X, Bia: W|20:00 Ana: X", describeAlarms(Alarm.generate(daysFromNow(1))));

        // getAlarmToReschedule gives the same time a day later, holding only drugs still due then:
        // Y drops out of the 08:00 alarm.
        Alarm next = alarms.get(1).getAlarmToReschedule();
        assertEquals("08:00 Ana: X, Bia: W", describeAlarms(Arrays.asList(next)));
        assertEquals(alarms.get(1).getDate().getTime() + DAY, next.getDate().getTime());
        // The 06:30 alarm held only Y, which will have ended, so there is nothing to reschedule.
        assertNull(alarms.get(0).getAlarmToReschedule());
        x.delete();
        // Once X is deleted, the 20:00 alarm has no drug left and returns null.
        assertNull(alarms.get(2).getAlarmToReschedule());
    }

    @Test
    public void customPeriodicFrequencyRepeatsEveryPeriod() {
        // Rows (1,1) pick an amount of 2 and a unit of days, as its description shows.
        Frequency everyTwoDays = customPeriodic(1, 1);
        assertEquals("A cada 2 dia(s)", everyTwoDays.description);
        Patient patient = patient("Maria");
        drug(patient, newDrug("A"), everyTwoDays, day(2024, Calendar.MARCH, 4), null, false, 8, 0);
        // Rows (0,2) pick an amount of 1 and a unit of weeks.
        drug(patient, newDrug("B"), customPeriodic(0, 2), day(2024, Calendar.MARCH, 4), null, false, 9, 0);
        List<String> days = new ArrayList<>();
        // Eight days, from the start day through the start day plus 7.
        for (int i = 0; i <= 7; i++) {
            Date date = day(2024, Calendar.MARCH, 4 + i);
            days.add(describe(Box.generate(patient, date, date, false, false)));
        }
        // A on the start day, +2, +4 and +6; B ("A cada 1 semana") on the start day and +7.
        assertEquals(Arrays.asList("08:00 A|09:00 B", "", "08:00 A", "", "08:00 A", "", "08:00 A", "09:00 B"), days);
    }

    @Test
    public void scheduledAlarmsHoldTheDrugsTheCalendarShowsDue() {
        Calendar ahead = minute(2 * HOUR);
        // Passed today, so it rings tomorrow
        Calendar passed = minute(22 * HOUR);
        // Both times as hour, minute pairs, shared by all three drugs.
        int[] times = {hour(ahead), min(ahead), hour(passed), min(passed)};
        Patient patient = patient("Ana");
        drug(patient, newDrug("Daily"), daily(), daysFromNow(-10), null, true, times);
        // Weekday is due only on ahead's weekday, given as its Calendar.DAY_OF_WEEK digit.
        drug(patient, newDrug("Weekday"), week(String.valueOf(ahead.get(Calendar.DAY_OF_WEEK))), daysFromNow(-10), null, true,
                times);
        // Started at the beginning of the day before ahead's day, using a clone of one of the
        // default frequencies.
        drug(patient, newDrug("OtherDay"), Frequency.defaultFrequencies[6].clone(),
                Helper.beginOfDay(new Date(ahead.getTimeInMillis() - DAY)), null, true, times);

        // One alarm per time, however many drugs share it.
        assertEquals(2, alarms().size());
        for (Calendar at : new Calendar[] {ahead, passed}) {
            ScheduledAlarm scheduled = alarm(id(at));
            // Each alarm is expected to fire exactly at its minute; for passed that is tomorrow,
            // since now plus 22 hours falls on the next day.
            assertEquals(at.getTimeInMillis(), scheduled.triggerAtTime);
            List<String> due = null;
            // Boxes for the alarm's own moment, used both as day and as check date, give the drugs
            // the calendar shows due at that minute.
            for (Box box : Box.generate(patient, at.getTime(), at.getTime(), false, false)) {
                if (box.hour == hour(at) && box.minutes == min(at)) {
                    due = drugNames(box.drugs);
                }
            }
            // Fewer than three, so at least one drug's frequency excludes that moment and the
            // comparison below is not trivial.
            assertTrue(due.size() < 3);
            Alarm alarm = (Alarm) savedIntent(scheduled).getSerializableExtra("alarm");
            // The scheduled alarm's single box must list exactly those drugs.
            assertEquals(due, drugNames(alarm.boxes.get(0).drugs));
        }
    }

    @Test
    public void scheduleAlarmsSetsOneAlarmPerDueTimeAndCancelsTheRest() {
        Calendar later = minute(2 * HOUR);
        // This minute has begun, so its alarm rings tomorrow
        Calendar thisMinute = minute(0);
        // Z has alarm false, so its time gets no alarm at all.
        Calendar silent = minute(3 * HOUR);
        Patient patient = patient("Ana");
        PatientDrug x = drug(patient, newDrug("X"), daily(), daysFromNow(-1), null, true, hour(later), min(later));
        // Y and W share thisMinute across two patients, yet they produce a single alarm.
        drug(patient, newDrug("Y"), daily(), daysFromNow(-1), null, true, hour(thisMinute), min(thisMinute));
        drug(patient("Bia"), newDrug("W"), daily(), daysFromNow(-1), null, true, hour(thisMinute), min(thisMinute));
        drug(patient, newDrug("Z"), daily(), daysFromNow(-1), null, false, hour(silent), min(silent));

        assertEquals(2, alarms().size());
        assertEquals(later.getTimeInMillis(), alarm(id(later)).triggerAtTime);
        assertEquals(thisMinute.getTimeInMillis() + DAY, alarm(id(thisMinute)).triggerAtTime);

        // Suspending X cancels the later alarm and leaves thisMinute's alarm, and its trigger
        // time, untouched.
        x.suspend();
        assertEquals(1, alarms().size());
        assertEquals(thisMinute.getTimeInMillis() + DAY, alarm(id(thisMinute)).triggerAtTime);
    }

    // ---- helpers

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Midnight of the given date in the default time zone; clear() zeroes every field first, so no
     * clock time or milliseconds carry over. The month is zero-based, as Calendar constants are.
     */
    private static Date day(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        return c.getTime();
    }

    /**
     * The current clock time shifted by whole days; negative values go back, e.g. -5 is five days
     * ago at this same time.
     */
    private static Date daysFromNow(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    /**
     * Now plus the offset, at the start of its minute.
     */
    private static Calendar minute(long offset) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + offset);
        // Zeroing the seconds and milliseconds makes the value equal to an alarm trigger, e.g. an
        // offset of 2*HOUR at 10:17:42 gives 12:17:00.000.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static int hour(Calendar c) {
        return c.get(Calendar.HOUR_OF_DAY);
    }

    private static int min(Calendar c) {
        return c.get(Calendar.MINUTE);
    }

    private static int id(Calendar c) {
        // The id of an Alarm built for that hour and minute, which the tests expect as the request
        // code of its scheduled PendingIntent.
        return new Alarm(hour(c), min(c)).getId();
    }

    /**
     * The frequency the custom frequency screen returns for "A cada" with the periodic picker's
     * rows (amount, unit).
     */
    private static Frequency customPeriodic(int amountRow, int unitRow) {
        // Built with no intent, so the frequency screen starts empty before the periodic option is
        // chosen.
        FrequencyActivity activity = Robolectric.buildActivity(FrequencyActivity.class).setup().get();
        activity.findViewById(R.id.frequency_periodic).performClick();
        // Opens the periodic picker, which becomes the latest dialog.
        activity.findViewById(R.id.frequency_periodic_value).performClick();
        PickerDialog<?> dialog = (PickerDialog<?>) ShadowDialog.getLatestDialog();
        dialog.getPickerView().setRowSelected(0, amountRow);
        dialog.getPickerView().setRowSelected(1, unitRow);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity).clickMenuItem(R.id.menu_accept);
        // Accepting returns the built Frequency in the result intent under FREQUENCY_PARAM.
        return (Frequency) shadowOf(activity).getResultIntent().getSerializableExtra(Frequency.FREQUENCY_PARAM);
    }

    private static Patient patient(String name) {
        // Every field a saved patient needs in these tests, with a fixed birth date and the Blue
        // color pair.
        Patient patient = new Patient();
        patient.name = name;
        patient.gender = "Feminino";
        patient.birthDate = day(1980, Calendar.JANUARY, 1);
        patient.colorBg = PickerColorsView.Colors.Blue.colorBg;
        patient.colorText = PickerColorsView.Colors.Blue.colorText;
        // After save() the row id is set, which the tests use for lookups and editIntent relies
        // on.
        patient.save();
        return patient;
    }

    private static PatientTime time(Patient patient, String label, int hour, int minutes) {
        // Green color pair for every time; the patient link is set before save so the row belongs
        // to that patient.
        PatientTime time = new PatientTime(label, hour, minutes, PickerColorsView.Colors.Green.colorBg,
                PickerColorsView.Colors.Green.colorText);
        time.patient = patient;
        time.save();
        return time;
    }

    private static Drug newDrug(String name) {
        Drug drug = new Drug();
        drug.name = name;
        return drug;
    }

    private static Frequency daily() {
        // A new instance on every call, so no two prescriptions share one Frequency object.
        return new Frequency(Frequency.TYPE_DAILY, "1 x ao dia", 1, null, 0, 0);
    }

    private static Frequency week(String days) {
        // days holds Calendar.DAY_OF_WEEK digits, e.g. "2" for Monday.
        return new Frequency(Frequency.TYPE_WEEK, "semanal", 1, days, 0, 0);
    }

    /**
     * Saved as the prescribing flow saves it: PatientDrug.save with its times (hour, minutes pairs).
     */
    private static PatientDrug drug(Patient patient, Drug drug, Frequency frequency, Date start, Date end,
            boolean alarm, int... times) {
        PatientDrug patientDrug = new PatientDrug();
        patientDrug.patient = patient;
        patientDrug.drug = drug;
        patientDrug.frequency = frequency;
        patientDrug.dateStart = start;
        patientDrug.dateEnd = end;
        patientDrug.alarm = alarm;
        // Fixed amount, measure and empty observations, so tests vary only the fields passed in.
        patientDrug.amount = 1;
        patientDrug.measure = "comprimido";
        patientDrug.observations = "";
        List<PatientDrugTime> list = new ArrayList<>();
        // times is read in pairs: (8, 0, 20, 0) makes 08:00 and 20:00; an odd length would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < times.length; i += 2) {
            list.add(new PatientDrugTime(times[i], times[i + 1]));
        }
        // Stores the prescription with its times; the alarm tests expect this save to schedule
        // alarms for alarm-enabled drugs.
        patientDrug.save(list);
        return patientDrug;
    }

    /**
     * A finished treatment with a dose taken, as the history lists it.
     */
    private static PatientDrug usedDrug(Patient patient, Drug drug, int startDays, int endDays) {
        // Daily at 08:00 without an alarm, running between the two offsets, e.g. (-20, -10).
        PatientDrug patientDrug = drug(patient, drug, daily(), daysFromNow(startDays), daysFromNow(endDays), false, 8, 0);
        // The dose is logged on the day before the end, so it falls inside the treatment.
        patientDrug.getTimes().get(0).saveStatus(daysFromNow(endDays - 1), PatientDrugLog.STATUS_USED);
        return patientDrug;
    }

    private static int status(PatientDrug patientDrug, Date day) {
        // Status of the drug's first time on that day; the drugs passed in here each have a single
        // time.
        return patientDrug.getTimes().get(0).getStatus(day);
    }

    private static Intent editIntent(Patient patient) {
        // is_editing and position 0 put the screen into edit mode for this patient.
        return new Intent(app(), PatientActivity.class).putExtra(PatientActivity.PATIENT_PARAM, patient)
                .putExtra("is_editing", true).putExtra(PatientActivity.PATIENT_POSITION_PARAM, 0);
    }

    private static void clickDialog(int button) {
        // The latest dialog may be a support or a framework AlertDialog, so the button is taken
        // from whichever class it is.
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        // Idles afterwards so work posted by the click has run before the next assertion.
        TestSupport.idle();
    }

    /**
     * Opens the time picker of the time screen, picks hour and minutes and accepts the screen.
     */
    private static void pickTime(PatientTimeActivity activity, int hour, int minutes) {
        activity.findViewById(R.id.patient_time_time).performClick();
        PickerTimeDialog dialog = (PickerTimeDialog) ShadowDialog.getLatestDialog();
        dialog.getPickerView().setRowSelected(0, hour);
        // The minute column moves in five-minute steps: 15 selects row 3 and 0 selects row 0.
        dialog.getPickerView().setRowSelected(1, minutes / 5);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Accepting closes the time screen with its result intent set.
        shadowOf(activity).clickMenuItem(R.id.menu_accept);
    }

    private static String describeTimes(List<PatientTime> times) {
        StringBuilder text = new StringBuilder();
        for (PatientTime time : times) {
            // Each entry reads time then label, e.g. "09:15 Lanche", joined by "|".
            text.append(text.length() > 0 ? "|" : "").append(time.getTimeDescription()).append(' ').append(time.label);
        }
        return text.toString();
    }

    /**
     * "time label drugs" per box, drug names sorted.
     */
    private static String describe(List<Box> boxes) {
        StringBuilder text = new StringBuilder();
        for (Box box : boxes) {
            // The box's text gives its time; the label is added only when the box has one, so a
            // box holding only drugs reads like "06:30 C".
            text.append(text.length() > 0 ? "|" : "").append(box).append(box.label.isEmpty() ? "" : " " + box.label);
            for (String name : drugNames(box.drugs)) {
                text.append(' ').append(name);
            }
        }
        return text.toString();
    }

    private static List<String> drugNames(List<PatientDrugTime> times) {
        List<String> names = new ArrayList<>();
        for (PatientDrugTime time : times) {
            names.add(time.patientDrug.drug.name);
        }
        // Sorting with null uses natural String order, so the expected strings do not depend on
        // storage order.
        names.sort(null);
        return names;
    }

    private static String describeAlarms(List<Alarm> alarms) {
        StringBuilder text = new StringBuilder();
        for (Alarm alarm : alarms) {
            text.append(text.length() > 0 ? "|" : "").append(alarm);
            for (int i = 0; i < alarm.boxes.size(); i++) {
                // Boxes inside one alarm are comma separated, each prefixed by its patient and a
                // colon, e.g. "08:00 Ana: X, Bia: W Y".
                text.append(i == 0 ? " " : ", ").append(alarm.boxes.get(i).patient).append(':');
                for (String name : drugNames(alarm.boxes.get(i).drugs)) {
                    text.append(' ').append(name);
                }
            }
        }
        return text.toString();
    }

    /**
     * The page the pager shows, built by its adapter for the current position.
     */
    private static View page(Activity activity, DayViewPager pager) {
        // instantiateItem on a throwaway FrameLayout builds a fresh view for the current position
        // instead of reading the pager's own child.
        return (View) pager.getPagerAdapter().instantiateItem(new FrameLayout(activity), pager.getCurrentItem());
    }

    /**
     * "time - label drugs" per box row of the current page; empty when the page shows its empty
     * text.
     */
    private static String describePage(Activity activity, DayViewPager pager) {
        View page = page(activity, pager);
        ListView list = (ListView) page.findViewById(R.id.box_day_item);
        // An empty day shows empty_day and must hide the list; any other page lists its boxes.
        if (page.findViewById(R.id.empty_day).getVisibility() == View.VISIBLE) {
            assertEquals(View.GONE, list.getVisibility());
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The row's time text, e.g. "08:00 - Desjejum", followed by its drug names in sorted
            // order.
            text.append(i > 0 ? "|" : "").append(((TextView) row.findViewById(R.id.box_time)).getText());
            ListAdapter drugs = ((ListView) row.findViewById(R.id.box_time_drugs)).getAdapter();
            List<String> names = new ArrayList<>();
            for (int j = 0; j < drugs.getCount(); j++) {
                names.add(((PatientDrugTime) drugs.getItem(j)).patientDrug.drug.name);
            }
            names.sort(null);
            for (String name : names) {
                text.append(' ').append(name);
            }
        }
        return text.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(DrugsActivity activity, Class<T> type) {
        // Returns the first fragment of the requested class, and fails the test when none is
        // attached.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Clicks a log button of the first drug of the first box on the alarm details screen.
     */
    private static void clickAlarmLog(ListView list, int button) {
        // Rows are rebuilt on every call, so repeated clicks always hit whatever drug is first at
        // that moment.
        ListView drugs = (ListView) list.getAdapter().getView(0, null, list).findViewById(R.id.alarm_drugs);
        drugs.getAdapter().getView(0, null, drugs).findViewById(button).performClick();
    }

    /**
     * The medicine alarms set on the AlarmManager (the daily sync is a broadcast).
     */
    private static List<ScheduledAlarm> alarms() {
        List<ScheduledAlarm> alarms = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms()) {
            // Broadcast PendingIntents are skipped, so the counts in the tests cover medicine
            // alarms only.
            if (shadowOf(alarm.operation).isActivityIntent()) {
                alarms.add(alarm);
            }
        }
        return alarms;
    }

    private static ScheduledAlarm alarm(int requestCode) {
        for (ScheduledAlarm alarm : alarms()) {
            // Matches the request code the PendingIntent was created with, such as id(at) or
            // POSTPONED_CODE plus an alarm id.
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm " + requestCode);
    }

    private static Intent savedIntent(ScheduledAlarm alarm) {
        // The intent wrapped by the PendingIntent, which carries the serialized Alarm under
        // "alarm".
        return shadowOf(alarm.operation).getSavedIntent();
    }
}
