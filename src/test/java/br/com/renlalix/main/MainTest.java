/*
 * Robolectric tests that drive the app's first start, its main screen with the side drawer and
 * tutorial dialogs, and the settings, about, patients and prescription screens that the drawer
 * opens. Each test saves ActiveAndroid models through the helpers at the bottom and builds real
 * activities through Robolectric. It then clicks views and checks the result in three places: the
 * next intent the shadow activity recorded, the latest dialog from ShadowDialog, or a value read
 * back through AlarmHelper and DataSynchronizer. Tests that open dialogs read each new one through
 * ShadowDialog.getLatestDialog, so clicks must come in the order that shows them. The main helper
 * waits for the first start's background syncs, so the bundled lists are in the database before
 * anything checks it.
 */
package br.com.renlalix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.karumi.dexter.DexterActivity;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.renlalix.R;
import br.com.renlalix.RenlaLixApplication;
import br.com.renlalix.TestSupport;
import br.com.renlalix.activity.AboutActivity;
import br.com.renlalix.activity.BannerActivity;
import br.com.renlalix.activity.CreditsActivity;
import br.com.renlalix.activity.DrugSearchActivity;
import br.com.renlalix.activity.MainActivity;
import br.com.renlalix.activity.PatientActivity;
import br.com.renlalix.activity.PatientsManagerActivity;
import br.com.renlalix.activity.PrescriptionListActivity;
import br.com.renlalix.activity.SettingsActivity;
import br.com.renlalix.alarm.AlarmHelper;
import br.com.renlalix.alarm.SyncReceiver;
import br.com.renlalix.model.Alert;
import br.com.renlalix.model.Drug;
import br.com.renlalix.model.Frequency;
import br.com.renlalix.model.Patient;
import br.com.renlalix.model.PatientDrug;
import br.com.renlalix.model.PatientDrugTime;
import br.com.renlalix.model.PatientTime;
import br.com.renlalix.model.Prescription;
import br.com.renlalix.model.PrescriptionImage;
import br.com.renlalix.picker.ImageZoomDialog;
import br.com.renlalix.sync.DataDeleter;
import br.com.renlalix.sync.DataGetter;
import br.com.renlalix.sync.DataSynchronizer;
import br.com.renlalix.sync.DataUpdater;
import br.com.renlalix.util.Banner;
import br.com.renlalix.util.SideMenuItem;
import br.com.renlalix.util.Tutorial;
import br.com.renlalix.util.Zoom;

/**
 * The start, the main screen with its drawer and tutorials, and the screens the drawer opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void startLoadsListsAndShowsTodaysBoxes() {
        // The start-up work checked below runs in the app's own Application subclass, so the test
        // first confirms that Robolectric created that class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof RenlaLixApplication);
        // The two times, 8:00 and 20:00, become the two boxes of this patient's grid on the main
        // screen.
        Patient patient = patient("Ana");
        time(patient, "Desjejum", 8, 0);
        time(patient, "Jantar", 20, 0);
        PatientDrug drug = new PatientDrug();
        drug.patient = patient;
        drug.drug = new Drug();
        drug.drug.name = "Dipirona";
        // A daily frequency that started two days ago places today inside the drug's course, so
        // the drug counts toward today's boxes.
        drug.frequency = new Frequency(Frequency.TYPE_DAILY, "1x", 1, null, 0, 0);
        drug.dateStart = new java.util.Date(System.currentTimeMillis() - 2 * AlarmManager.INTERVAL_DAY);
        // Its single time, 8:00, matches only the breakfast box, so only that box gets a drug
        // count.
        drug.save(Collections.singletonList(new PatientDrugTime(8, 0)));

        MainActivity activity = main();
        // The first start loaded the bundled lists: drugs that carry a remote id and at least one
        // alert.
        assertFalse(new Select().from(Drug.class).where("remote_id IS NOT NULL").execute().isEmpty());
        assertFalse(new Select().from(Alert.class).execute().isEmpty());
        // Each of the three synchronizers recorded a sync, so none reports that it never synced.
        for (String sync : new String[] {DataGetter.SYNCHRONIZER_NAME, DataUpdater.SYNCHRONIZER_NAME, DataDeleter.SYNCHRONIZER_NAME}) {
            assertFalse(sync, DataSynchronizer.neverSynced(activity, sync));
        }

        ListView list = (ListView) activity.findViewById(R.id.patient_list);
        // One saved patient gives two rows, so the list holds one row beyond its patients.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ana", text(row, R.id.patient_name));
        GridView grid = (GridView) row.findViewById(R.id.patient_box);
        View morning = grid.getAdapter().getView(0, null, grid);
        // Label, time and indicator are joined into one string. The 8:00 box reads breakfast,
        // 08:00 and a count of 1, for the one drug due then.
        assertEquals("Desjejum 08:00 1", text(morning, R.id.box_label) + " " + text(morning, R.id.box_time)
                + " " + text(morning, R.id.box_drugs_indicator));
        View evening = grid.getAdapter().getView(1, null, grid);
        assertEquals("20:00", text(evening, R.id.box_time));
        // No drug is due at 20:00, so the evening box hides its count instead of showing zero.
        assertEquals(View.GONE, evening.findViewById(R.id.box_drugs_indicator).getVisibility());
    }

    @Test
    public void searchAndBannerOpenTheirScreens() {
        MainActivity activity = main();
        ShadowActivity shadow = shadowOf(activity);
        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.toolbar);
        // The search action is found by its visible text among the toolbar's children, and every
        // child with that text is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView
                    && activity.getString(R.string.main_search).equals(((TextView) toolbar.getChildAt(i)).getText().toString())) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Intent search = shadow.getNextStartedActivity();
        assertEquals(DrugSearchActivity.class.getName(), search.getComponent().getClassName());
        // Search opened from the main screen starts in the mode for adding a drug.
        assertTrue(search.getBooleanExtra("is_adding_drug", false));

        activity.findViewById(R.id.banner).performClick();
        Intent banner = shadow.getNextStartedActivity();
        assertEquals(BannerActivity.class.getName(), banner.getComponent().getClassName());
        // The banner click passes the banner URL to BannerActivity through its URL extra.
        assertEquals(Banner.BANNER_URL, banner.getStringExtra(BannerActivity.EXTRA_URL));
    }

    @Test
    public void termsOfUseAndTutorialChains() {
        Context context = RuntimeEnvironment.getApplication();
        main();
        // On a first start, before acceptance, the latest dialog is the terms-of-use tutorial.
        Tutorial.TutorialDialog terms = (Tutorial.TutorialDialog) ShadowDialog.getLatestDialog();
        assertEquals(Tutorial.TermsUse, terms.getTutorial());
        // Dismissed without its close button, the terms are not accepted and show again.
        terms.dismiss();
        assertFalse(Tutorial.acceptTermsUse(context));

        // A second start shows the terms again, because the earlier dismissal did not accept them.
        MainActivity activity = main();
        terms = (Tutorial.TutorialDialog) ShadowDialog.getLatestDialog();
        assertEquals(Tutorial.TermsUse, terms.getTutorial());
        // Only the close button accepts the terms, and it chains on to the About tutorial.
        Tutorial.TutorialDialog about = closeAndNext(terms);
        assertTrue(Tutorial.acceptTermsUse(context));
        assertEquals(Tutorial.About, about.getTutorial());
        // About ends the chain; the other tutorials stay hidden until asked for.
        assertNull(closeAndNext(about));

        // Once the terms are accepted, a new start shows no tutorial, so the latest dialog is
        // still the closed About one.
        main();
        assertSame(about, ShadowDialog.getLatestDialog());

        // The drawer's tutorial item opens the Main tutorial. Closing that shows MainNavigation,
        // and the chain ends there.
        clickMenu(activity, SideMenuItem.ShowTutorial);
        Tutorial.TutorialDialog tutorial = (Tutorial.TutorialDialog) ShadowDialog.getLatestDialog();
        assertEquals(Tutorial.Main, tutorial.getTutorial());
        Tutorial.TutorialDialog navigation = closeAndNext(tutorial);
        assertEquals(Tutorial.MainNavigation, navigation.getTutorial());
        assertNull(closeAndNext(navigation));
    }

    @Test
    public void drawerOpensEachDestination() {
        MainActivity activity = main();
        // Each row pairs a drawer item with what it should open: a class name for screens inside
        // the app, or the action plus the data URI for outside links.
        Object[][] expected = {
                {SideMenuItem.Config, SettingsActivity.class.getName()},
                {SideMenuItem.ManagePacients, PatientsManagerActivity.class.getName()},
                {SideMenuItem.Prescriptions, PrescriptionListActivity.class.getName()},
                {SideMenuItem.About, AboutActivity.class.getName()},
                {SideMenuItem.Rating, Intent.ACTION_VIEW + " market://details?id=br.com.renlalix"},
                {SideMenuItem.Support, Intent.ACTION_VIEW + " https://your-site.uservoice.example"}};
        for (Object[] item : expected) {
            clickMenu(activity, (SideMenuItem) item[0]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // Intents with a component are compared by class name. Those without one are compared
            // by action and data string, which must match the second column exactly.
            assertEquals(item[1], intent.getComponent() != null ? intent.getComponent().getClassName()
                    : intent.getAction() + " " + intent.getDataString());
        }
    }

    @Test
    public void alarmModeButtonsStoreModeAndSwapEnabled() {
        MainActivity activity = main();
        // A fresh install starts on the normal mode.
        assertButtons(activity, AudioManager.RINGER_MODE_NORMAL);
        // Each click stores its mode. assertButtons then checks that the clicked button is
        // disabled and shows its selected icon.
        activity.findViewById(R.id.alarm_options_silent).performClick();
        assertButtons(activity, AudioManager.RINGER_MODE_SILENT);
        activity.findViewById(R.id.alarm_options_vibrate).performClick();
        assertButtons(activity, AudioManager.RINGER_MODE_VIBRATE);
        // A new screen starts on the stored mode.
        assertButtons(main(), AudioManager.RINGER_MODE_VIBRATE);
        // The normal click on a new screen writes the preference shared by all screens, so reading
        // it through the first activity shows the change.
        main().findViewById(R.id.alarm_options_normal).performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, AlarmHelper.getMyRingerMode(activity));
    }

    @Test
    public void settingsSavePostponeTimeAndAlarmText() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The defaults are 5 minutes for postponing and the stock alarm text.
        assertEquals("5 minutos", text(activity.getWindow().getDecorView(), R.id.settings_postpone_time));
        assertEquals("Hora do remédio", text(activity.getWindow().getDecorView(), R.id.settings_alarm_text));

        ((View) activity.findViewById(R.id.settings_postpone_time).getParent()).performClick();
        AlertDialog postpone = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) ((ViewGroup) postpone.findViewById(R.id.picker)).getChildAt(0)).setValue(2);
        clickButton(postpone, DialogInterface.BUTTON_POSITIVE);
        assertEquals(15 * 60, AlarmHelper.getPostponeTime(activity));
        // The row text refreshes right after the positive click, without rebuilding the screen.
        assertEquals("15 minutos", text(activity.getWindow().getDecorView(), R.id.settings_postpone_time));

        ((View) activity.findViewById(R.id.settings_alarm_text).getParent()).performClick();
        AlertDialog alarmText = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) alarmText.findViewById(R.id.alarm_text)).setText("Tomar o remédio");
        clickButton(alarmText, DialogInterface.BUTTON_POSITIVE);
        // The typed text is stored as the alarm message and shown on the settings row.
        assertEquals("Tomar o remédio", AlarmHelper.getAlarmMessage(activity));
        assertEquals("Tomar o remédio", text(activity.getWindow().getDecorView(), R.id.settings_alarm_text));
    }

    @Test
    public void aboutShowsVersionAndLastSyncDateAndOpensCredits() {
        Calendar day = Calendar.getInstance();
        // The time is set to noon with seconds zeroed; milliseconds are not cleared, but the shown
        // date reads only the day.
        day.set(2024, Calendar.MARCH, 5, 12, 0, 0);
        // The updater's preferred sync date is what About shows as the database version, formatted
        // as two-digit day and month with a four-digit year.
        DataSynchronizer.setPreferredSyncDate(RuntimeEnvironment.getApplication(), DataUpdater.SYNCHRONIZER_NAME, day.getTime());
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("VERSÃO 1.0", text(activity.getWindow().getDecorView(), R.id.about_version));
        assertEquals("05/03/2024", text(activity.getWindow().getDecorView(), R.id.database_version));

        // This view opens the credits screen.
        activity.findViewById(R.id.about_jera).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreditsActivity.class.getName(), intent.getComponent().getClassName());
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class, intent).setup().get();
        // CreditsActivity's only content is a WebView, the first child of the content frame, and
        // the test checks the URL it last loaded.
        WebView page = (WebView) ((ViewGroup) credits.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://credits.example/credits/android/", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void patientsManagerEditsDeletesAndAdds() {
        // Ana is saved first, so she is row 0.
        Patient ana = patient("Ana");
        patient("Bruno");
        PatientsManagerActivity activity = Robolectric.buildActivity(PatientsManagerActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ListView list = (ListView) activity.findViewById(R.id.patient_list);
        assertEquals("Ana", text(list.getAdapter().getView(0, null, list), R.id.patient_name));

        // The edit button starts PatientActivity for a result. It passes the patient, the editing
        // flag and the row position (0 here).
        list.getAdapter().getView(0, null, list).findViewById(R.id.patient_edit).performClick();
        ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
        assertEquals(PatientActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(PatientActivity.REQUEST_EDIT_PATIENT, edit.requestCode);
        assertEquals(ana.getId(), ((Patient) edit.intent.getSerializableExtra(PatientActivity.PATIENT_PARAM)).getId());
        assertTrue(edit.intent.getBooleanExtra("is_editing", false));
        assertEquals(0, edit.intent.getIntExtra(PatientActivity.PATIENT_POSITION_PARAM, -1));

        // Removing row 1, Bruno, first asks for confirmation. The negative button keeps both
        // patients, and toString of the list shows their names.
        list.getAdapter().getView(1, null, list).findViewById(R.id.patient_remove).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        clickButton(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[Ana, Bruno]", Patient.getPatients().toString());
        list.getAdapter().getView(1, null, list).findViewById(R.id.patient_remove).performClick();
        // The positive button deletes Bruno from the database and from the shown list, which drops
        // to one row.
        clickButton(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Ana]", Patient.getPatients().toString());
        assertEquals(1, list.getAdapter().getCount());

        ((ViewGroup) list.getParent()).getChildAt(1).performClick();
        // The add button, the list parent's second child, opens the same request code with no
        // patient extra, meaning a new patient.
        ShadowActivity.IntentForResult add = shadow.getNextStartedActivityForResult();
        assertEquals(PatientActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(PatientActivity.REQUEST_EDIT_PATIENT, add.requestCode);
        assertFalse(add.intent.hasExtra(PatientActivity.PATIENT_PARAM));
        // What PatientActivity saved shows once it returns.
        patient("Carla");
        // An OK result makes the screen reload, so Carla, saved straight to the database above,
        // appears as row 1.
        shadow.receiveResult(add.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Carla", text(list.getAdapter().getView(1, null, list), R.id.patient_name));
    }

    @Test
    public void prescriptionAddedWithPhotoAndViewed() throws Exception {
        // Dexter is reset so that permission state left by another test does not block this
        // request.
        TestSupport.resetDexter();
        Application application = RuntimeEnvironment.getApplication();
        // Both permissions are granted so that Dexter's check succeeds and the camera can be
        // started.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Patient patient = patient("Ana");
        PrescriptionListActivity activity = Robolectric.buildActivity(PrescriptionListActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ListView list = (ListView) activity.findViewById(R.id.prescription_list);

        // Without a name nothing is asked of the camera.
        ((ViewGroup) list.getParent()).getChildAt(1).performClick();
        // With an empty name, the positive button shows the model_is_not_valid toast and starts
        // nothing.
        clickButton((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.model_is_not_valid), ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());

        ((ViewGroup) list.getParent()).getChildAt(1).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.prescription_name)).setText("Receita de janeiro");
        clickButton(add, DialogInterface.BUTTON_POSITIVE);
        // Accepting a named prescription first starts Dexter's own activity. Building it lets the
        // permission check run, and idling then delivers its callback, which starts the camera for
        // a result.
        Robolectric.buildActivity(DexterActivity.class, shadow.getNextStartedActivity()).setup();
        TestSupport.idle();
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(PrescriptionListActivity.REQUEST_IMAGE_CAPTURE, camera.requestCode);
        // The camera result carries a 40×30 bitmap in the "data" extra, the thumbnail the screen
        // saves as the prescription's image.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));

        // One prescription is saved, tied to the only patient and dated, with one image whose file
        // is not empty.
        List<Prescription> saved = Prescription.getPrescriptions();
        assertEquals(1, saved.size());
        assertEquals("Receita de janeiro", saved.get(0).name);
        assertEquals(patient.getId(), saved.get(0).patient.getId());
        assertNotNull(saved.get(0).date);
        List<PrescriptionImage> images = saved.get(0).getImages();
        assertEquals(1, images.size());
        assertTrue(images.get(0).getFile().length() > 0);
        ListAdapter rows = list.getAdapter();
        // One prescription gives two rows, and it sits at position 1.
        assertEquals(2, rows.getCount());
        assertEquals("Receita de janeiro", text(rows.getView(1, null, list), R.id.prescription_name));

        // Clicking the prescription row opens the zoom dialog showing its image.
        list.performItemClick(rows.getView(1, null, list), 1, 1);
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertTrue(zoom instanceof ImageZoomDialog && zoom.isShowing());
        assertNotNull(((ImageView) zoom.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void zoomViewTakesOnlyItsKeysAndBackLeaves() {
        // A plain Activity hosts the Zoom view, so no app screen handles the keys.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Zoom zoom = new Zoom(activity);
        activity.setContentView(zoom);
        // The view is focused and the looper idled, so key events reach the zoom view first.
        zoom.requestFocus();
        TestSupport.idle();
        // The zoom consumes D-pad up, so dispatchKeyEvent returns true.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        // With the zoom focused, Back still leaves the screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ringerModeNeverLouderThanDeviceAndSyncScheduledAtBoot() {
        Application context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Each row gives the device mode, the chosen mode and the expected effective mode. The
        // result is the quieter of the two: device vibrate with normal chosen gives vibrate, and
        // device vibrate with silent chosen gives silent.
        int[][] cases = { // device, chosen, result
                {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE},
                {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_SILENT},
                {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_VIBRATE}};
        for (int[] c : cases) {
            // The device mode is set through the system AudioManager, separately from the app's
            // stored choice.
            audio.setRingerMode(c[0]);
            AlarmHelper.setRingerMode(context, c[1]);
            assertEquals(c[2], AlarmHelper.getRingerMode(context));
        }

        // The boot scheduled the daily sync, to SyncReceiver, first a day from now.
        assertTrue(AlarmHelper.isScheduledSync(context));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm is the sync that application start-up set.
        ShadowAlarmManager.ScheduledAlarm sync = alarms.peekNextScheduledAlarm();
        // It repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, sync.interval);
        // Its first trigger is about a day away. The one-minute margin covers the time spent
        // between scheduling and this check.
        assertTrue(sync.triggerAtTime > System.currentTimeMillis() + AlarmManager.INTERVAL_DAY - 60000);
        // The alarm's PendingIntent wraps a broadcast to SyncReceiver.
        assertEquals(SyncReceiver.class.getName(), shadowOf(sync.operation).getSavedIntent().getComponent().getClassName());
        // With FLAG_NO_CREATE this fetches the existing PendingIntent for request code 0 and
        // SyncReceiver. Cancelling it makes isScheduledSync report false, and scheduleSync creates
        // it again.
        PendingIntent.getBroadcast(context, 0, new Intent(context, SyncReceiver.class), PendingIntent.FLAG_NO_CREATE).cancel();
        assertFalse(AlarmHelper.isScheduledSync(context));
        AlarmHelper.scheduleSync(context);
        assertTrue(AlarmHelper.isScheduledSync(context));
    }

    /**
     * The main screen once its first start has loaded the bundled lists.
     */
    private static MainActivity main() {
        // setup runs the full start of the activity, which begins the first-start load and syncs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait ends once the deleter has recorded a sync. startLoadsListsAndShowsTodaysBoxes
        // checks that by then all three synchronizers have.
        TestSupport.idleUntil(() -> !DataSynchronizer.neverSynced(activity, DataDeleter.SYNCHRONIZER_NAME));
        return activity;
    }

    private static Patient patient(String name) {
        Patient patient = new Patient();
        patient.name = name;
        // Fixed background and text colours give every test patient both colours set.
        patient.colorBg = "#daf1bb";
        patient.colorText = "#5f8728";
        patient.save();
        return patient;
    }

    private static void time(Patient patient, String label, int hour, int minutes) {
        // A time is built from its label, hour, minutes and colours, and is linked to its patient
        // before saving.
        PatientTime time = new PatientTime(label, hour, minutes, "#d7eaf6", "#00558f");
        time.patient = patient;
        time.save();
    }

    private static String text(View view, int id) {
        // The view found by id must be a TextView, or the cast throws.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void clickMenu(MainActivity activity, SideMenuItem item) {
        ListView menu = (ListView) activity.findViewById(R.id.side_menu_list);
        // Drawer rows follow SideMenuItem's declaration order, so the item's ordinal serves as
        // both its position and its id.
        menu.performItemClick(menu.getAdapter().getView(item.ordinal(), null, menu), item.ordinal(), item.ordinal());
    }

    private static void clickButton(AlertDialog dialog, int which) {
        // Idling after the click runs any work the button posted, such as saving or dismissing,
        // before the test reads the results.
        dialog.getButton(which).performClick();
        TestSupport.idle();
    }

    /**
     * Closes a tutorial with its button; the one its chain shows next, or null.
     */
    private static Tutorial.TutorialDialog closeAndNext(Tutorial.TutorialDialog dialog) {
        dialog.findViewById(R.id.close).performClick();
        TestSupport.idle();
        Dialog next = ShadowDialog.getLatestDialog();
        assertFalse(dialog.isShowing());
        // If closing showed no new dialog, the latest is still the closed one, and null marks the
        // end of the chain.
        return next == dialog ? null : (Tutorial.TutorialDialog) next;
    }

    /**
     * The stored mode's button is off and shows its selected icon; the others show their own icon.
     */
    private static void assertButtons(MainActivity activity, int mode) {
        // The stored mode must match before the buttons are checked.
        assertEquals(mode, AlarmHelper.getMyRingerMode(activity));
        int[][] buttons = { // button, its mode, icon, selected icon
                {R.id.alarm_options_silent, AudioManager.RINGER_MODE_SILENT, R.drawable.ic_alarm_off, R.drawable.ic_alarm_off_selected},
                {R.id.alarm_options_vibrate, AudioManager.RINGER_MODE_VIBRATE, R.drawable.ic_alarm_vibrate, R.drawable.ic_alarm_vibrate_selected},
                {R.id.alarm_options_normal, AudioManager.RINGER_MODE_NORMAL, R.drawable.ic_alarm_on, R.drawable.ic_alarm_on_selected}};
        for (int[] button : buttons) {
            TextView view = (TextView) activity.findViewById(button[0]);
            // Only the button for the stored mode is disabled.
            assertEquals(mode != button[1], view.isEnabled());
            assertNotNull(view.getCompoundDrawables()[1]);
            // The icon is the top compound drawable, index 1. Its resource is the selected icon
            // (column 3) for the stored mode's button and the plain icon (column 2) for the
            // others.
            assertEquals(button[mode == button[1] ? 3 : 2], shadowOf(view.getCompoundDrawables()[1]).getCreatedFromResId());
        }
    }
}
