/*
 * Robolectric tests that drive the drug screens end to end against one ApiServer, which is started
 * before the class and stopped after it. Before each test Dexter gets the test's Application;
 * after it, the default time zone is restored. follow builds the next screen from the intent the
 * current activity started. pick presses a view, sets the rows of its picker and presses OK. edit
 * goes from DrugsActivity through posology to the summary's accept. Results are read back from the
 * model queries and from the alarms scheduled on the shadow AlarmManager.
 */
package br.com.renlalix.drug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.Model;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.TimeZone;

import br.com.renlalix.R;
import br.com.renlalix.TestSupport;
import br.com.renlalix.activity.BarcodeScanActivity;
import br.com.renlalix.activity.DrugDetailsActivity;
import br.com.renlalix.activity.DrugSearchActivity;
import br.com.renlalix.activity.DrugstoreSearchActivity;
import br.com.renlalix.activity.DrugsActivity;
import br.com.renlalix.activity.FrequencyActivity;
import br.com.renlalix.activity.MainActivity;
import br.com.renlalix.activity.PatientChoiceActivity;
import br.com.renlalix.activity.PosologyActivity;
import br.com.renlalix.activity.SummaryActivity;
import br.com.renlalix.activity.TimesActivity;
import br.com.renlalix.adapter.DrugstoreAdapter;
import br.com.renlalix.adapter.TimeAdapter;
import br.com.renlalix.model.Alarm;
import br.com.renlalix.model.Box;
import br.com.renlalix.model.Drug;
import br.com.renlalix.model.DrugSearchTerm;
import br.com.renlalix.model.Frequency;
import br.com.renlalix.model.Patient;
import br.com.renlalix.model.PatientDrug;
import br.com.renlalix.model.PatientDrugTime;
import br.com.renlalix.model.PatientTime;
import br.com.renlalix.picker.InsertDrugDialog;
import br.com.renlalix.picker.PickerDialog;
import br.com.renlalix.server.ApiServer;
import br.com.renlalix.util.Helper;

/**
 * The drug jobs: search (online and local), barcode scan, details, drugstore prices, the
 * prescribing flow, editing and restoring as new versions, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DrugTest {

    private static ApiServer server;
    /**
     * Saved by setUp so tearDown can put it back; tests that call TimeZone.setDefault would
     * otherwise leave their zone to every later test in the JVM.
     */
    private TimeZone zone;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        // The barcode tests read Dexter's started activity from this test's Application, so each
        // test needs Dexter bound to it.
        TestSupport.resetDexter();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void searchOnlineBeforeListsThenLocally() {
        DrugSearchActivity activity = start(DrugSearchActivity.class, new Intent().putExtra("is_adding_drug", true));
        TextView term = (TextView) activity.findViewById(R.id.drug_search_term);
        ListView results = (ListView) activity.findViewById(R.id.drug_search_results);

        // Too short: only a toast, no search.
        term.setText("di");
        // onEditorAction with IME_ACTION_SEARCH calls the field's editor action listener, as the
        // keyboard's search key does.
        term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(activity.getString(R.string.drug_search_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());

        // The lists are not loaded yet: the server searches, and the term joins the history.
        term.setText("dipirona");
        term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The server's answer comes back off the main thread, so the adapter appears only after
        // some rounds of idling.
        TestSupport.idleUntil(() -> results.getAdapter() != null);
        assertEquals(Arrays.asList("Dipirona Sódica", "Dipirona Sódica Gotas"), names(results));
        assertNotNull(DrugSearchTerm.getTerm("dipirona"));
        // Position 1 is the second result, Dipirona Sódica Gotas, so the details intent must carry
        // its remote id.
        results.performItemClick(null, 1, 1);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrugDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1002", details.getStringExtra(DrugDetailsActivity.DRUG_REMOTE_ID));

        // Once the bundled lists are loaded the search is local.
        TestSupport.loadLists();
        term.setText("Dipirona");
        term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // No wait is needed here: the local search fills the list before onEditorAction returns.
        assertEquals(Arrays.asList("Dipirona Sódica", "Dipirona Sódica Gotas"), names(results));
        term.setText("xyz");
        term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A term with no match shows the empty-results view, whose insert button the next test
        // uses, and hides the list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drug_search_empty_results).getVisibility());
        assertEquals(View.GONE, results.getVisibility());
    }

    @Test
    public void insertOwnDrug() {
        DrugSearchActivity activity = start(DrugSearchActivity.class, new Intent().putExtra("is_adding_drug", true));
        ((TextView) activity.findViewById(R.id.drug_search_term)).setText("Chá caseiro");
        // The empty-results insert button opens InsertDrugDialog with the typed term as the drug
        // name.
        activity.findViewById(R.id.drug_search_empty_insert_drug_button).performClick();
        InsertDrugDialog dialog = (InsertDrugDialog) ShadowDialog.getLatestDialog();
        assertEquals("Chá caseiro", ((TextView) dialog.findViewById(R.id.drug_name)).getText().toString());

        // Without a unit the drug is refused and the screen stays.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(activity.getString(R.string.drug_is_not_valid), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The same dialog is shown again, so its name field still holds the term and only the unit
        // is added.
        dialog.show();
        ((TextView) dialog.findViewById(R.id.drug_units)).setText("xícara(s)");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The accepted drug travels inside a PatientDrug under "patient_drug" to the patient
        // choice, and the search screen finishes.
        Intent choice = shadowOf(activity).getNextStartedActivity();
        assertEquals(PatientChoiceActivity.class.getName(), choice.getComponent().getClassName());
        Drug drug = ((PatientDrug) choice.getSerializableExtra("patient_drug")).drug;
        assertEquals("Chá caseiro", drug.name);
        assertEquals(Arrays.asList("xícara(s)"), Arrays.asList(drug.units));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void barcodeScanFindsTheDrug() throws Exception {
        // Loading the lists first lets the scanned code be matched against the bundled drugs.
        TestSupport.loadLists();
        Application app = RuntimeEnvironment.getApplication();
        // With CAMERA granted, Dexter's request succeeds and the search goes on to start the
        // scanner for a result.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        DrugSearchActivity activity = start(DrugSearchActivity.class,
                new Intent().putExtra(DrugSearchActivity.GO_TO_SEARCH_DRUG_BARCODE_PARAM, true));
        // The scanner intent is read only after dexter() has run the request, as the search starts
        // it from the permission callback.
        dexter(app);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeScanActivity.class.getName(), scan.getComponent().getClassName());

        // The camera sees the EAN of the bundled Dipirona Sódica.
        BarcodeScanActivity scanner = start(BarcodeScanActivity.class, scan);
        // The scanner's private detector is reached by reflection and fed one barcode, as if the
        // camera had seen it.
        Field detector = BarcodeScanActivity.class.getDeclaredField("barcodeDetector");
        detector.setAccessible(true);
        Barcode barcode = new Barcode();
        barcode.displayValue = "7890000000017";
        ((BarcodeDetector) detector.get(scanner)).play(barcode);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // The scanner's result is handed back by hand, with the request code the search used,
        // because the two activities are built separately.
        shadowOf(activity).callOnActivityResult(DrugSearchActivity.SCAN_BARCODE_REQUEST, Activity.RESULT_OK,
                shadowOf(scanner).getResultIntent());
        ListView results = (ListView) activity.findViewById(R.id.drug_search_results);
        // The scanned code is also written to the term field, so the user sees what was searched.
        assertEquals(Arrays.asList("Dipirona Sódica"), names(results));
        assertEquals("7890000000017", ((TextView) activity.findViewById(R.id.drug_search_term)).getText().toString());
    }

    @Test
    public void barcodeScanDeniedClosesTheSearch() {
        Application app = RuntimeEnvironment.getApplication();
        // Denying CAMERA makes Dexter report a denial; the search must then close without opening
        // the scanner.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        DrugSearchActivity activity = start(DrugSearchActivity.class,
                new Intent().putExtra(DrugSearchActivity.GO_TO_SEARCH_DRUG_BARCODE_PARAM, true));
        DexterActivity dexter = dexter(app);
        // Dexter's activity is answered by hand with the request code it used and
        // PERMISSION_DENIED.
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        TestSupport.idle();
        assertTrue(activity.isFinishing());
        // Takes every intent the search started until none is left; none may be the scanner.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(new ComponentName(app, BarcodeScanActivity.class), started.getComponent());
        }
    }

    @Test
    public void drugDetailsFromServerWithRetryThenLocal() throws Exception {
        // The server is down: the error view, whose retry asks again once it is back.
        server.stop();
        DrugDetailsActivity online;
        try {
            // Assigned once inside the try, so the lambdas below can capture it.
            online = start(DrugDetailsActivity.class, new Intent().putExtra(DrugDetailsActivity.DRUG_REMOTE_ID, "1001"));
            TestSupport.idleUntil(() -> online.findViewById(R.id.error).getVisibility() == View.VISIBLE);
            assertEquals(online.getString(R.string.error_network), text(online, R.id.error_message));
        } finally {
            // In finally, so the server is back up even if an assertion fails, both for the retry
            // below and for later tests.
            server = ApiServer.start();
        }
        // Retry asks the server again; the content view replaces the error once the answer
        // arrives.
        online.findViewById(R.id.error_retry).performClick();
        TestSupport.idleUntil(() -> online.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals("Dipirona Sódica", text(online, R.id.drug_name));
        assertEquals(Arrays.asList("INDICAÇÃO", "POSOLOGIA"), titles((ListView) online.findViewById(R.id.drug_info)));
        assertEquals(Arrays.asList("ALERGIA"), titles((ListView) online.findViewById(R.id.drug_alerts)));

        // After the lists load, the drug and its alerts come from the database.
        TestSupport.loadLists();
        DrugDetailsActivity local = start(DrugDetailsActivity.class,
                new Intent().putExtra(DrugDetailsActivity.DRUG_REMOTE_ID, "1003"));
        // Loading is already hidden right after setup, so the local drug is shown without waiting
        // on the network.
        assertEquals(View.GONE, local.findViewById(R.id.loading).getVisibility());
        assertEquals("Paracetamol", text(local, R.id.drug_name));
        assertEquals("750mg - Tomar\nCaixa com 20 comprimidos", text(local, R.id.drug_composition));
        assertEquals(Arrays.asList("FÍGADO", "ÁLCOOL"), titles((ListView) local.findViewById(R.id.drug_alerts)));
    }

    @Test
    public void drugstorePricesOfABundledDrugPageOnScrollAndOpenTheOffers() {
        TestSupport.loadLists();
        DrugDetailsActivity details = start(DrugDetailsActivity.class,
                new Intent().putExtra(DrugDetailsActivity.DRUG_REMOTE_ID, "1001"));
        // Called directly with no view, the way a layout's onClick handler would be called.
        details.goToDrugstore(null);
        DrugstoreSearchActivity activity = follow(details, DrugstoreSearchActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.drug_search_results);
        // The first page (5) fills the screen, whose end asks the second one (2 more).
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 8);
        // Unwrapping gives the offers alone, without the extra row, so the indexes below are offer
        // indexes.
        DrugstoreAdapter offers = (DrugstoreAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<Float> prices = new ArrayList<>();
        for (int i = 0; i < offers.getCount(); i++) {
            prices.add(offers.getItem(i).price);
        }
        // Both pages together, in the order received: seven prices in ascending order.
        assertEquals(Arrays.asList(5.49f, 5.9f, 6.1f, 6.49f, 6.95f, 7.2f, 8.0f), prices);
        assertTrue(offers.getItem(0).product.startsWith("Dipirona Sódica"));

        // With the server's total in, the end of the list asks no more (no loading row).
        ((AbsListView.OnScrollListener) activity).onScroll(list, 2, 6, 8);
        assertEquals(7, offers.getCount());

        // Each price button opens its own offer.
        String[] links = {"https://drogaria-economica.example/dipirona", "https://drogaria-popular.example/dipirona"};
        // Each row is built fresh from the adapter; pressing its price button must open that
        // offer's link, in list order.
        for (int i = 0; i < links.length; i++) {
            offers.getView(i, null, list).findViewById(R.id.price_button).performClick();
            Intent offer = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, offer.getAction());
            assertEquals(links[i], offer.getDataString());
        }
    }

    @Test
    public void prescribeDrug() {
        TestSupport.loadLists();
        Patient patient = patient();
        DrugDetailsActivity details = start(DrugDetailsActivity.class,
                new Intent().putExtra(DrugDetailsActivity.DRUG_REMOTE_ID, "1001"));
        // The use button leads to the patient choice, where the only patient, created by
        // patient(), is at position 0.
        details.findViewById(R.id.drug_use_btn).performClick();
        PatientChoiceActivity choice = follow(details, PatientChoiceActivity.class);
        ((ListView) choice.findViewById(R.id.patient_list)).performItemClick(null, 0, 0);
        PosologyActivity posology = follow(choice, PosologyActivity.class);

        // A tenth comes back on its own row: OK again keeps 2,3.
        pick(posology, R.id.drug_amount, 2, 3);
        // No rows given: the picker opens with the current value and OK keeps it.
        pick(posology, R.id.drug_amount);
        // String.format uses the default locale, as the screen does, so the expected decimal
        // separator matches.
        assertEquals(String.format("%.1f", 2.3), text(posology, R.id.drug_amount));
        // Rows 1 and 5 give 1.5, shown as "1 e 1/2" and saved as 1.5.
        pick(posology, R.id.drug_amount, 1, 5);
        // Row 0 of the units picker is the drug's first unit, saved as the measure.
        pick(posology, R.id.drug_units, 0);
        // Cancel before any duration or frequency was chosen leaves them unchosen.
        for (int id : new int[] {R.id.drug_duration, R.id.drug_frequency}) {
            posology.findViewById(id).performClick();
            ((PickerDialog<?>) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        // These rows give a duration whose saved start and end are five days apart.
        pick(posology, R.id.drug_duration, 4, 0);
        // A custom frequency: every 8 hours.
        posology.findViewById(R.id.drug_frequency).performClick();
        PickerDialog<?> frequencies = (PickerDialog<?>) ShadowDialog.getLatestDialog();
        // The custom option starts FrequencyActivity for a result; it is built from that intent,
        // and its result is returned by hand.
        frequencies.findViewById(R.id.custom_frequency).performClick();
        ShadowActivity.IntentForResult custom = shadowOf(posology).getNextStartedActivityForResult();
        FrequencyActivity frequency = start(FrequencyActivity.class, custom.intent);
        // The periodic option with its defaults gives the "A cada 8 hora(s)" text and three times
        // a day.
        frequency.findViewById(R.id.frequency_periodic).performClick();
        shadowOf(frequency).clickMenuItem(R.id.menu_accept);
        shadowOf(posology).callOnActivityResult(custom.requestCode, shadowOf(frequency).getResultCode(),
                shadowOf(frequency).getResultIntent());
        assertEquals("A cada 8 hora(s)", text(posology, R.id.drug_frequency));
        assertEquals("1 e 1/2", text(posology, R.id.drug_amount));

        shadowOf(posology).clickMenuItem(R.id.menu_accept);
        TimesActivity times = follow(posology, TimesActivity.class);
        // The times follow the patient's first time, every 8 hours.
        assertEquals(Arrays.asList("08:00", "16:00", "00:00"), texts((ListView) times.findViewById(R.id.times_list)));
        // Called directly, as from a click handler; it starts the summary.
        times.goToSummary(null);
        SummaryActivity summary = follow(times, SummaryActivity.class);
        // The summary lists the times in the order they were generated, 08:00 first.
        assertEquals("08:00, 16:00, 00:00", text(summary, R.id.drug_times));
        shadowOf(summary).clickMenuItem(R.id.menu_accept);
        // Accepting saves the drug and goes back to MainActivity.
        Intent home = shadowOf(summary).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

        List<PatientDrug> saved = Patient.getPatientDrugs(patient.getId());
        assertEquals(1, saved.size());
        PatientDrug drug = saved.get(0);
        assertEquals("1001", drug.drug.remoteId);
        assertEquals(1.5, drug.amount, 0);
        assertEquals("comprimido(s)", drug.measure);
        assertEquals(3, drug.frequency.times);
        assertEquals(5, Helper.getDaysBetween(drug.dateStart, drug.dateEnd));
        assertTrue(drug.alarm);
        // The saved times come back in clock order, 00:00 first, unlike the generated order.
        assertEquals("[00:00, 08:00, 16:00]", drug.getTimes().toString());
        // One alarm for each time, carrying the drug.
        List<String> alarms = new ArrayList<>();
        AlarmManager alarmManager = (AlarmManager) summary.getSystemService(Context.ALARM_SERVICE);
        // Only alarms whose intent carries an "alarm" extra are counted; other scheduled alarms
        // are skipped.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(scheduled.operation).getSavedIntent();
            if (intent.hasExtra("alarm")) {
                Alarm alarm = (Alarm) intent.getSerializableExtra("alarm");
                // Each alarm's first box holds this drug as its first entry.
                assertEquals(drug, alarm.boxes.get(0).drugs.get(0).patientDrug);
                alarms.add(alarm.boxes.get(0).drugs.get(0).toString());
            }
        }
        // Sorted because the order of scheduling is not part of the check.
        alarms.sort(null);
        assertEquals("[00:00, 08:00, 16:00]", alarms.toString());
    }

    @Test
    public void editDrugSavesNewVersionOnlyWhenChanged() {
        // Before the day's first dose.
        TimeZone.setDefault(zoneAt(7));
        // Twice a day at 08:00 and 20:00 for ten days from today; at about 07:00 both times are
        // still ahead.
        PatientDrug source = patientDrug(patient());

        // Unchanged: nothing is saved.
        edit(source, null);
        assertEquals(1, Patient.getPatientDrugs(source.patient.getId()).size());

        // Changed: a new version following the source, which ends where the new one starts, at
        // calculeDateStart (a minute from now, as 08:00 is still ahead).
        Date end = source.dateEnd;
        // Rows 2 and 0 change the amount to 2, so the edit differs from its source.
        edit(source, posology -> pick(posology, R.id.drug_amount, 2, 0));
        List<PatientDrug> versions = Patient.getPatientDrugs(source.patient.getId());
        assertEquals(2, versions.size());
        // findChild gives the version saved from the source.
        PatientDrug version = source.findChild();
        assertEquals(2.0, version.amount, 0);
        assertEquals(source.dateEnd, version.dateStart);
        assertEquals(end, version.dateEnd);
        // The times were not changed, so both versions keep 08:00 and 20:00.
        assertEquals("[08:00, 20:00]", version.getTimes().toString());
        assertEquals("[08:00, 20:00]", source.getTimes().toString());
        // Today's alarms list the drug once, with the new dose.
        List<String> alarms = new ArrayList<>();
        // No activity is at hand here, so the application's AlarmManager is read.
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(scheduled.operation).getSavedIntent();
            if (intent.hasExtra("alarm")) {
                for (PatientDrugTime time : ((Alarm) intent.getSerializableExtra("alarm")).boxes.get(0).drugs) {
                    alarms.add(time + " " + time.patientDrug.getAmountFormated());
                }
            }
        }
        alarms.sort(null);
        // One entry for each time, each with amount 2; no entry has the source's amount of 1.
        assertEquals("[08:00 2, 20:00 2]", alarms.toString());

        // Unchanged, from the new version: nothing is saved, its end stays.
        edit(version, null);
        assertEquals(2, Patient.getPatientDrugs(source.patient.getId()).size());
        // Reloaded from the database, so the stored end is checked, not the one in memory.
        assertEquals(end, Model.load(PatientDrug.class, version.getId()).dateEnd);
    }

    @Test
    public void restoreInterruptedDrugAsNewVersion() {
        // About noon, so the dates built from now stay on their days.
        TimeZone.setDefault(zoneAt(12));
        // Of continuous use, interrupted two days ago.
        PatientDrug source = patientDrug(patient());
        source.continuos = true;
        // Starts three days ago at 00:00 and ends two days ago at the current time of day.
        Calendar ended = Calendar.getInstance();
        ended.add(Calendar.DATE, -3);
        source.dateStart = Helper.beginOfDay(ended.getTime());
        ended.add(Calendar.DATE, 1);
        source.dateEnd = ended.getTime();
        source.suspend();
        // Once suspended, the patient has no drug in use.
        assertTrue(Patient.getPatientDrugsInUse(source.patient.getId()).isEmpty());

        // Restored untouched: it opens for continuous use and is saved with no end; the
        // interrupted version keeps its dates.
        edit(source, restored -> assertEquals(restored.getString(R.string.continuos_text),
                text(restored, R.id.drug_duration)));
        List<PatientDrug> inUse = Patient.getPatientDrugsInUse(source.patient.getId());
        assertEquals(1, inUse.size());
        // The drug in use is a new version whose source is the interrupted one.
        assertSame(source, inUse.get(0).patientDrugSource);
        assertNull(inUse.get(0).dateEnd);
        assertTrue(inUse.get(0).continuos);
        assertEquals("[08:00, 20:00]", inUse.get(0).getTimes().toString());
        // The interrupted version's stored end is still two days ago.
        assertEquals(ended.getTime(), Model.load(PatientDrug.class, source.getId()).dateEnd);
    }

    @Test
    public void timeAdapterGeneratesTimesPerFrequency() {
        Context context = RuntimeEnvironment.getApplication();
        PatientDrug drug = new PatientDrug();
        drug.patient = patient();
        // Three times a day, 8 hours apart, from the patient's first time, 08:00.
        drug.frequency = Frequency.defaultFrequencies[2];
        assertEquals("[08:00, 16:00, 00:00]", new TimeAdapter(context, drug).getTimes().toString());
        // Seven a day: the day split evenly, rounded up to 206 minutes.
        drug.frequency = new Frequency(Frequency.TYPE_DAILY, "7", 7, null, 0, 0);
        // 08:00 plus 206 minutes is 11:26, then 14:52, 18:18 and 21:44; past midnight come 01:10
        // and 04:36.
        assertEquals("[08:00, 11:26, 14:52, 18:18, 21:44, 01:10, 04:36]",
                new TimeAdapter(context, drug).getTimes().toString());
        // Every 5 hours: five times, 5 hours apart, across midnight.
        drug.frequency = new Frequency(Frequency.TYPE_DAILY, "5h", 5, null, 5, 0);
        TimeAdapter adapter = new TimeAdapter(context, drug);
        // From 08:00, five steps of 5 hours reach 04:00 the next day.
        assertEquals("[08:00, 13:00, 18:00, 23:00, 04:00]", adapter.getTimes().toString());
        // A box picked regenerates them from its time.
        adapter.generateTimes(new Box(drug.patient, new Date(), 22, 0, new ArrayList<>()));
        // From the box's 22:00, the same steps give 03:00, 08:00, 13:00 and 18:00.
        assertEquals("[22:00, 03:00, 08:00, 13:00, 18:00]", adapter.getTimes().toString());
        // Any but a daily one is once a day; without patient times the day starts at 07:00.
        drug.frequency = new Frequency(Frequency.TYPE_WEEK, "2 x", 2, "2,4", 0, 0);
        drug.patient = new Patient();
        // The new patient is saved with no patient times at all.
        drug.patient.save();
        assertEquals("[07:00]", new TimeAdapter(context, drug).getTimes().toString());
    }

    @Test
    public void patientDrugRules() {
        PatientDrug drug = new PatientDrug();
        double[] amounts = {3, 0.5, 2.75, 1.25, 2.3};
        // Whole numbers print plainly, halves and quarters as fractions joined by "e", and
        // anything else with one decimal in the default locale.
        String[] expected = {"3", "1/2", "2 e 3/4", "1 e 1/4", String.format("%.1f", 2.3)};
        for (int i = 0; i < amounts.length; i++) {
            drug.amount = amounts[i];
            assertEquals(expected[i], drug.getAmountFormated());
        }

        // isEqualSource: no source, equal, and each kind of change.
        PatientDrug source = patientDrug(patient());
        // A drug with no source is never equal to it, even with its own times.
        assertFalse(source.isEqualSource(source.getTimes()));
        PatientDrug copy = PatientDrug.clone(source);
        // A fresh clone with the same times equals its source; each change below breaks that: a
        // time, a count of times, the frequency, or the end date.
        assertTrue(copy.isEqualSource(times(8, 0, 20, 0)));
        assertFalse(copy.isEqualSource(times(8, 0, 21, 0)));
        assertFalse(copy.isEqualSource(times(8, 0)));
        copy.frequency = Frequency.defaultFrequencies[0].clone();
        assertFalse(copy.isEqualSource(times(8, 0, 20, 0)));
        copy = PatientDrug.clone(source);
        copy.dateEnd = new Date(source.dateEnd.getTime() + 1);
        assertFalse(copy.isEqualSource(times(8, 0, 20, 0)));
        // An end on the source but not on the clone, or the other way round, also counts as a
        // change.
        source.dateEnd = null;
        assertFalse(copy.isEqualSource(times(8, 0, 20, 0)));

        // Clone chains: a clone follows the newest version, its frequency a copy of its own.
        copy = PatientDrug.clone(source);
        assertSame(source, copy.patientDrugSource);
        // The clone's frequency is a new, unsaved copy that still compares equal to the source's.
        assertNull(copy.frequency.getId());
        assertTrue(copy.frequency.compare(source.frequency));
        copy.amount = 3;
        copy.save(times(8, 0, 20, 0));
        // With copy saved, a new clone follows copy, the newest version, and takes its amount of
        // 3.
        PatientDrug third = PatientDrug.clone(source);
        assertSame(copy, third.patientDrugSource);
        assertEquals(3, third.amount, 0);
        // getFirstDateStart goes back through the chain to the first version's start.
        assertEquals(source.dateStart, third.getFirstDateStart());
    }

    @Test
    public void calculeDateStart() {
        // At about noon, 08:00 has passed and 18:00 and 22:00 are still ahead.
        TimeZone.setDefault(zoneAt(12));
        PatientDrug drug = new PatientDrug();
        Date today = new Date();
        // A time still ahead after one passed: a minute after the one passed.
        assertEquals(Helper.getDate(today, 8, 1), minute(drug.calculeDateStart(times(8, 0, 18, 0, 22, 0))));
        // The first alarm: the first time still ahead today.
        assertEquals(Helper.getDate(today, 18, 0), minute(drug.getFirstAlarmDate(times(8, 0, 18, 0, 22, 0))));
        // The first time still ahead: a minute from now.
        long before = System.currentTimeMillis();
        // Only 18:00, still ahead and none passed: the start is a minute from now, between a
        // minute after before and a minute after the call.
        long start = drug.calculeDateStart(times(18, 0)).getTime();
        assertTrue(start >= before + 60000 && start <= System.currentTimeMillis() + 60000);
        // None ahead: the start of tomorrow.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Both 06:00 and 10:00 have passed and none is ahead, so the start is 00:00 tomorrow.
        assertEquals(Helper.beginOfDay(tomorrow.getTime()), drug.calculeDateStart(times(6, 0, 10, 0)));
    }

    @Test
    public void searchTermHistoryIsCapped() {
        for (int i = 0; i < 100; i++) {
            DrugSearchTerm term = new DrugSearchTerm();
            term.term = "termo " + i;
            // Dates of 1 to 100 seconds after the epoch, so "termo 0" is the oldest and "termo 99"
            // the newest.
            term.date = new Date(1000L * (i + 1));
            term.save();
        }
        // An existing term is moved to the front rather than added again, and an empty term is
        // ignored; the count stays at 100.
        DrugSearchTerm.addTerm("termo 5");
        DrugSearchTerm.addTerm("");
        assertEquals(100, DrugSearchTerm.getTerms().size());
        assertEquals("termo 5", DrugSearchTerm.getTerms().get(0).term);

        // A new term pushes out the oldest one.
        DrugSearchTerm.addTerm("novo");
        List<DrugSearchTerm> terms = DrugSearchTerm.getTerms();
        assertEquals(100, terms.size());
        assertEquals("novo", terms.get(0).term);
        // The oldest term, "termo 0", is the one removed; "termo 1" is now the oldest kept.
        assertNull(DrugSearchTerm.getTerm("termo 0"));
        assertNotNull(DrugSearchTerm.getTerm("termo 1"));
    }

    // ---- helpers

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The activity the given one started last, built from the intent it was started with.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call reads the next
        // started activity in turn.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /**
     * Runs the permission request Dexter started, as its transparent activity does.
     */
    private static DexterActivity dexter(Application app) {
        // Dexter starts its activity from the Application, so the intent is on the application's
        // shadow, not on an activity's.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), intent.getComponent().getClassName());
        DexterActivity activity = start(DexterActivity.class, intent);
        // Idling lets Dexter finish the request, so a granted permission has been reported when
        // this returns.
        TestSupport.idle();
        return activity;
    }

    /**
     * Opens the picker of the view, turns its columns to the rows and presses OK.
     */
    private static void pick(Activity activity, int viewId, int... rows) {
        activity.findViewById(viewId).performClick();
        PickerDialog<?> dialog = (PickerDialog<?>) ShadowDialog.getLatestDialog();
        for (int i = 0; i < rows.length; i++) {
            // rows[i] selects a row of column i, so pick(a, id, 2, 3) sets column 0 to row 2 and
            // column 1 to row 3.
            dialog.getPickerView().setRowSelected(i, rows[i]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets what the OK press posted run before the caller reads the screen.
        TestSupport.idle();
    }

    /**
     * Edits the drug from the patient's drugs (Helper.goToEditPatientDrug) to the summary's accept,
     * making the change given, if any, on the posology screen.
     */
    private static void edit(PatientDrug patientDrug, Consumer<PosologyActivity> change) {
        DrugsActivity drugs = start(DrugsActivity.class, new Intent().putExtra("patient", patientDrug.patient));
        // Goes through DrugsActivity's own edit action, which starts PosologyActivity; follow
        // builds it from that intent.
        drugs.goToEdit(patientDrug);
        PosologyActivity posology = follow(drugs, PosologyActivity.class);
        if (change != null) {
            change.accept(posology);
        }
        shadowOf(posology).clickMenuItem(R.id.menu_accept);
        SummaryActivity summary = follow(posology, SummaryActivity.class);
        shadowOf(summary).clickMenuItem(R.id.menu_accept);
    }

    private static Patient patient() {
        Patient patient = new Patient();
        patient.name = "Ana";
        patient.colorBg = "#daf1bb";
        patient.colorText = "#5f8728";
        patient.save();
        // The patient's only time, 08:00, is the one generated times start from.
        PatientTime time = new PatientTime("Manhã", 8, 0, patient.colorBg, patient.colorText);
        time.patient = patient;
        time.save();
        return patient;
    }

    /**
     * A saved drug taken twice a day at 08:00 and 20:00 for ten days from today.
     */
    private static PatientDrug patientDrug(Patient patient) {
        PatientDrug patientDrug = new PatientDrug();
        patientDrug.patient = patient;
        patientDrug.drug = new Drug();
        patientDrug.drug.name = "Dipirona";
        patientDrug.drug.units = new String[] {"comprimido(s)"};
        patientDrug.amount = 1;
        patientDrug.measure = "comprimido(s)";
        // A clone, so the saved frequency is a separate object from the shared default.
        patientDrug.frequency = Frequency.defaultFrequencies[1].clone();
        patientDrug.dateStart = Helper.beginOfDay(new Date());
        patientDrug.durationAmount = 10;
        Calendar end = Calendar.getInstance();
        end.setTime(patientDrug.dateStart);
        end.add(Calendar.DATE, 10);
        patientDrug.dateEnd = end.getTime();
        patientDrug.alarm = true;
        patientDrug.observations = "";
        patientDrug.save(times(8, 0, 20, 0));
        return patientDrug;
    }

    /**
     * Reads the values as hour and minute pairs; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static List<PatientDrugTime> times(int... hoursAndMinutes) {
        List<PatientDrugTime> times = new ArrayList<>();
        for (int i = 0; i < hoursAndMinutes.length; i += 2) {
            times.add(new PatientDrugTime(hoursAndMinutes[i], hoursAndMinutes[i + 1]));
        }
        return times;
    }

    /**
     * A zone where it is now about the given hour, so no time of day a test uses is near now or
     * midnight.
     */
    private static TimeZone zoneAt(int hour) {
        // Current minute of the UTC day, subtracted from the wanted hour, wrapped into a range of
        // -720 to 719 minutes. At UTC 10:30 (630) and hour 12: 720 + 720 - 630 = 810, minus 720
        // gives +90, so GMT+01:30 and 12:00 local.
        long offset = Math.floorMod(hour * 60 + 720 - System.currentTimeMillis() / 60000 % 1440, 1440) - 720;
        // Builds an ID such as "GMT+01:30" or "GMT-05:00", which TimeZone.getTimeZone reads as a
        // custom offset.
        return TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60,
                Math.abs(offset) % 60));
    }

    private static Date minute(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Same hour and minute with seconds and milliseconds zeroed, so the date compares equal to
        // Helper.getDate.
        return Helper.getDate(date, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows whose item is not a Drug are skipped.
            if (item instanceof Drug) {
                names.add(((Drug) item).name);
            }
        }
        return names;
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row of the list must itself be a TextView.
            texts.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return texts;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row must have a TextView with the id title.
            titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
