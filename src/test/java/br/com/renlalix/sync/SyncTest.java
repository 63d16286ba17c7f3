/*
 * Robolectric tests for two flows: the lists sync, where DataSynchronizerService pulls removed,
 * changed and new drugs and alerts, and DataSender's upload of patients and their drugs. Each test
 * talks either to the ApiServer from ApiServer.start() or to a JDK HttpServer bound to the api_url
 * address, never both at once. The fake logs every request into requests and is steered by version
 * and failing. The test instance subscribes to EventBus before each test, so runListsSync can wait
 * for the complete or error event that ends a run. Both servers are stopped after each test.
 */
package br.com.renlalix.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.urbanairship.push.PushManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import br.com.renlalix.R;
import br.com.renlalix.TestSupport;
import br.com.renlalix.alarm.SyncReceiver;
import br.com.renlalix.model.Alert;
import br.com.renlalix.model.BaseModel;
import br.com.renlalix.model.Drug;
import br.com.renlalix.model.Frequency;
import br.com.renlalix.model.ModelSync;
import br.com.renlalix.model.Patient;
import br.com.renlalix.model.PatientDrug;
import br.com.renlalix.server.ApiServer;
import br.com.renlalix.util.EventBus;
import retrofit.RetrofitError;

/**
 * The lists sync (drugs and alerts from the server) and the upload of patients and their drugs.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * The pages the small test server gives, by "method path page"; other list pages are empty.
     */
    private static final Map<String, String> PAGES = Map.of(
            "GET /medicamentos/novos 1", "[{\"id\":\"201\",\"nome\":\"A\"}]",
            "GET /medicamentos/novos 2", "[{\"id\":\"202\",\"nome\":\"B\"}]",
            "GET /alertas/novos 1", "[{\"id\":\"31\",\"farm_code\":1}]");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the two subscribers and cleared at the start of each runListsSync, so
     * events.get(0) is always the current run's outcome.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Synchronized because the fake server's handler adds entries on its own threads while the
     * test thread reads them. Entries look like "GET /medicamentos/novos 2" or "POST /paciente".
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private ApiServer server;
    private HttpServer fake;
    /**
     * Sent by the fake as the Version header on list answers. While it is null, no header goes
     * out.
     */
    private String version;
    /**
     * The single list request, in the same form as the requests entries, that the fake answers
     * with 500.
     */
    private String failing;

    @Before
    public void register() {
        // This must run before any sync so that onComplete and onError see the run's event.
        EventBus.register(this);
    }

    @After
    public void stop() {
        EventBus.unregister(this);
        // Stopping both servers frees the address, so the next test can bind the fake to the
        // api_url host and port. stop(0) closes the fake without waiting for open exchanges.
        if (server != null)
            server.stop();
        if (fake != null)
            fake.stop(0);
    }

    @Subscribe
    public void onComplete(EventBus.ListsSyncCompleteEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onError(EventBus.ListsSyncErrorEvent event) {
        events.add(event);
    }

    @Test
    public void listsSyncAfterTheBundledListsSavesNewChangesUpdatedAndDeletesRemoved() throws Exception {
        TestSupport.loadLists();
        server = ApiServer.start();

        // The first event is checked, not the last, because runListsSync returns as soon as one
        // event arrives.
        runListsSync();

        assertTrue(events.get(0) instanceof EventBus.ListsSyncCompleteEvent);
        // the bundled 14, less 1004 and 1014 removed, and 6 new: none twice
        assertEquals(18, new Select().from(Drug.class).execute().size());
        // The renamed 1001 is still one row, so an update changes the existing row instead of
        // adding another.
        assertEquals(1, new Select().from(Drug.class).where("name = ?", "Dipirona Sódica").execute().size());
        assertEquals("Caixa com 20 comprimidos", Drug.getDrug("1001").composition);
        assertNull(Drug.getDrug("1004"));
        // 1020 on the second page; 1016 is both new and changed, saved once
        assertNotNull(Drug.getDrug("1020"));
        assertEquals(1, new Select().from(Drug.class).where("remote_id = ?", "1016").execute().size());
        // the bundled alert 5 (row 5, Ibuprofeno's) is removed and no other; 3 new
        assertNull(Model.load(Alert.class, 5));
        assertEquals("Fígado", Model.load(Alert.class, 3).alertType);
        assertEquals(14, new Select().from(Alert.class).execute().size());
        // Each of the three synchronizers stores its own date after a successful run.
        for (String name : new String[]{DataDeleter.SYNCHRONIZER_NAME, DataUpdater.SYNCHRONIZER_NAME, DataGetter.SYNCHRONIZER_NAME})
            assertFalse(name, DataSynchronizer.neverSynced(app, name));
    }

    @Test
    public void listsSyncPagesUntilAnEmptyPageAndNeedsTheVersionHeader() throws Exception {
        // version is still null, so the lists are answered without the Version header.
        fakeServer();

        runListsSync();
        List<String> pages = new ArrayList<>();
        // The filter on /novos keeps only the new-items lists. The removed and changed lists are
        // not in PAGES and get an empty page.
        for (String request : requests)
            if (request.contains("/novos"))
                pages.add(request);
        // Drugs: pages 1 and 2 have items and page 3 is empty, so paging stops there. Alerts: page
        // 1 has an item and page 2 is empty.
        assertEquals(Arrays.asList("GET /medicamentos/novos 1", "GET /medicamentos/novos 2",
                "GET /medicamentos/novos 3", "GET /alertas/novos 1", "GET /alertas/novos 2"), pages);
        // no Version header: the lists came but nothing is saved
        assertTrue(events.get(0) instanceof EventBus.ListsSyncCompleteEvent);
        assertNull(Drug.getDrug("201"));
        assertTrue(DataSynchronizer.neverSynced(app, DataGetter.SYNCHRONIZER_NAME));

        // From here every list answer carries this header value.
        version = "2016-08-01";
        runListsSync();
        assertNotNull(Drug.getDrug("201"));
        assertNotNull(Drug.getDrug("202"));
        assertNotNull(BaseModel.getWithRemoteId(Alert.class, "31"));
        assertFalse(DataSynchronizer.neverSynced(app, DataGetter.SYNCHRONIZER_NAME));
        // the next run asks from the server's date, not the device's
        for (String name : new String[]{DataDeleter.SYNCHRONIZER_NAME, DataUpdater.SYNCHRONIZER_NAME, DataGetter.SYNCHRONIZER_NAME})
            assertEquals(name, version, DataSynchronizer.getLastSyncDate(app, name));
    }

    @Test
    public void listsSyncErrorPostsTheErrorAndSavesNothing() throws Exception {
        // server down
        runListsSync();
        // Neither server is running, so Retrofit fails with a NETWORK error.
        assertEquals(RetrofitError.Kind.NETWORK, ((EventBus.ListsSyncErrorEvent) events.get(0)).getError().getKind());

        // an error answer on the second page, after the removed and changed lists came whole
        fakeServer();
        version = "2016-08-01";
        // Page 1 of the new drugs arrives and page 2 fails. The 201 from page 1 must not be saved,
        // and no sync date may be stored.
        failing = "GET /medicamentos/novos 2";
        runListsSync();
        assertEquals(500, ((EventBus.ListsSyncErrorEvent) events.get(0)).getError().getResponse().getStatus());
        assertNull(Drug.getDrug("201"));
        // DataUpdater's list came whole, yet it is still unmarked, so one failing list leaves the
        // whole run unrecorded.
        assertTrue(DataSynchronizer.neverSynced(app, DataUpdater.SYNCHRONIZER_NAME));
        assertTrue(DataSynchronizer.neverSynced(app, DataGetter.SYNCHRONIZER_NAME));
    }

    @Test
    public void dailyAlarmAndPushRunTheFullSync() throws Exception {
        server = ApiServer.start();
        // the boot scheduled the daily sync
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm daily = null;
        // The loop keeps the last scheduled alarm whose saved intent targets SyncReceiver.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(SyncReceiver.class.getName()))
                daily = alarm;
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);

        // Ana has no location, so only a sync, not her save, can give her a remoteId.
        Patient ana = patient("Ana", false);
        // Clearing first makes getNextStartedService return the service started by this alarm, not
        // one from an earlier step.
        shadowOf(app).clearStartedServices();
        alarms.fireAlarm(daily);
        TestSupport.idleUntil(() -> Patient.getPatientById(ana.getId()).remoteId != null);
        assertEquals(DataSynchronizerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Patient bia = patient("Bia", false);
        // A push to the PushManager's intent receiver starts the same DataSynchronizerService.
        app.sendBroadcast(new Intent(app, PushManager.shared().getIntentReceiver()));
        TestSupport.idleUntil(() -> Patient.getPatientById(bia.getId()).remoteId != null);
        assertEquals(DataSynchronizerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Two records: Ana and Bia, each sent once.
        assertEquals(2, server.getRecords("paciente").size());
    }

    @Test
    public void uploadSendsPatientsBeforeTheirDrugsAndKeepsTheirIds() throws Exception {
        // no location yet: saved only here, pending for the next sync
        Patient patient = patient("Ana", false);
        PatientDrug patientDrug = patientDrug(patient, drug("1001", "Dipirona"));
        server = ApiServer.start();

        assertNull(send());

        JsonObject sentPatient = server.getRecords("paciente").get(0);
        JsonObject sentDrug = server.getRecords("pacientemedicamento").get(0);
        assertEquals("Ana", sentPatient.get("nome").getAsString());
        // The drug carries the server id of its patient, which exists only after the patient's
        // reply, so the patient has to go first.
        assertEquals(sentPatient.get("id").getAsInt(), sentDrug.get("codigo_paciente").getAsInt());
        assertEquals("1001", sentDrug.get("codigo_medicamento").getAsString());
        assertEquals(sentPatient.get("id").getAsString(), Patient.getPatientById(patient.getId()).remoteId);
        assertEquals(sentDrug.get("id").getAsString(), Model.load(PatientDrug.class, patientDrug.getId()).remoteId);
    }

    @Test
    public void changedAndDeletedRowsAreSentToTheServer() throws Exception {
        server = ApiServer.start();
        // saved with a location: sent at once
        Patient located = patient("Carla", true);
        // Carla is saved with a location and is sent on save. The test waits for syncAt instead of
        // running a sync.
        TestSupport.idleUntil(() -> Patient.getPatientById(located.getId()).syncAt != null);
        // without one: sent by the daily sync
        Patient ana = patient("Ana", false);
        PatientDrug patientDrug = patientDrug(ana, drug("1001", "Dipirona"));
        Patient bia = patient("Bia", false);
        // The test waits for the drug's syncAt, since the drug goes only after Ana's reply.
        dailySync(() -> Model.load(PatientDrug.class, patientDrug.getId()).syncAt != null);

        // changed after its last sync (the insert's): sent as updates
        Thread.sleep(2);
        ana.name = "Ana Souza";
        // With a location, Ana's save is sent at once. The wait below needs both the patient and
        // the drug updated on the server.
        ana.latitude = -23.5;
        ana.longitude = -46.6;
        ana.save();
        patientDrug.amount = 2;
        patientDrug.save();
        TestSupport.idleUntil(() -> record("paciente", ana).get("nome").getAsString().equals("Ana Souza")
                && record("pacientemedicamento", patientDrug).get("quantidade").getAsDouble() == 2);

        // changed when it could not be sent (no location yet): the next daily sync sends it
        bia.name = "Bia Souza";
        bia.save();
        // Granting fine location and feeding a GPS fix lets the daily sync run with a device
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-23.5);
        location.setLongitude(-46.6);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        dailySync(() -> record("paciente", bia).get("nome").getAsString().equals("Bia Souza"));

        // deleted in the app: it and its drug deleted on the server, then here
        ana.delete();
        // Carla and Bia remain on the server. The wait also covers Ana's drug row being removed
        // here.
        TestSupport.idleUntil(() -> server.getRecords("paciente").size() == 2
                && Model.load(PatientDrug.class, patientDrug.getId()) == null);
        assertTrue(server.getRecords("pacientemedicamento").isEmpty());
        // The remaining local patients are Carla and Bia, in that order.
        assertEquals(Arrays.asList(located, bia), Patient.getPatients());
    }

    @Test
    public void dataSenderFailureEndsTheRunWithoutTheDrugsAndTheNextRunSends() throws Exception {
        Patient ana = patient("Ana", false);
        patientDrug(ana, drug("1001", "Dipirona"));

        // server down
        assertEquals(RetrofitError.Kind.NETWORK, send().getKind());

        // an error answer to one patient, the other one sent well after it
        Patient bia = patient("Bia", false);
        fakeServer();
        // send() clears requests, so the first POST /paciente gets 500 at once. The run ends with
        // that error and sends no drugs. The other patient's POST gets id 7 after 300 ms.
        assertEquals(500, send().getResponse().getStatus());
        // That late reply is still saved, so one of the two patients ends up with a remoteId.
        TestSupport.idleUntil(() -> Patient.getPatientById(ana.getId()).remoteId != null
                || Patient.getPatientById(bia.getId()).remoteId != null);
        // Exactly two requests were made, and both are patients: no drug was sent after the
        // failure.
        assertEquals(Arrays.asList("POST /paciente", "POST /paciente"), requests);
        fake.stop(0);
        fake = null;

        server = ApiServer.start();
        assertNull(send());
        // Only the patient without a remoteId is sent now, one record, followed by Ana's drug.
        assertEquals(1, server.getRecords("paciente").size());
        assertEquals(1, server.getRecords("pacientemedicamento").size());
        server.stop();
        server = null;

        // a new run while the failed run's other reply is still on its way: that reply is not
        // counted into the new run, whose drug goes once, after its own patients
        patientDrug(patient("Carla", false), drug("1003", "Paracetamol"));
        patient("Dora", false);
        fakeServer();
        // Carla's or Dora's POST fails first. The other POST's reply is still 300 ms away when the
        // new run starts. In the new run every upload succeeds, because requests already holds
        // entries.
        assertEquals(500, send().getResponse().getStatus());
        boolean[] done = new boolean[1];
        DataSender.sendPendingData(app, sender -> done[0] = sender.getError() == null);
        TestSupport.idleUntil(() -> done[0]);
        // The 100 ms wait lets any late drug upload reach the fake before requests is counted.
        // requests was not cleared after the failed send, so the count covers both runs.
        Thread.sleep(100);
        assertEquals(1, Collections.frequency(requests, "POST /pacientemedicamento"));
    }

    @Test
    public void batchUpdateAndDeleteGoByClassAndRemoteId() {
        Drug dipirona = drug("1001", "Dipirona");
        drug("1003", "Paracetamol");
        Alert bundled = alert(null);
        Alert other = alert(null);
        alert("7");
        // Ana's drug uses 1003, which must protect it from removal below.
        patientDrug(patient("Ana", false), Drug.getDrug("1003"));

        // a known remote id is changed in its row, an unknown one is added
        BaseModel.batchUpdatePersistentValue(Arrays.<Object>asList(remoteDrug("1001", "Dipirona Sódica"),
                remoteDrug("1005", "Amoxicilina"), remoteAlert("7", "Gravidez")));
        assertEquals("Dipirona Sódica", Drug.getDrug(dipirona.getId()).name);
        assertEquals(1, new Select().from(Drug.class).where("remote_id = ?", "1001").execute().size());
        assertNotNull(Drug.getDrug("1005"));
        // Alert 7 is matched by remote id and changed in place.
        assertEquals("Gravidez", BaseModel.getWithRemoteId(Alert.class, "7").alertType);

        // drugs go by remote id, unless a patient uses them; alerts without one go by local id
        BaseModel.batchDeletePersistentValue(BaseModel.selectObjectsToRemove(Arrays.<Object>asList(
                remoteDrug("1001", null), remoteDrug("1003", null),
                remoteAlert(String.valueOf(bundled.getId()), null), remoteAlert("7", null))));
        assertNull(Drug.getDrug("1001"));
        assertNotNull(Drug.getDrug("1003"));
        assertNotNull(Drug.getDrug("1005"));
        assertNull(Model.load(Alert.class, bundled.getId()));
        assertNull(BaseModel.getWithRemoteId(Alert.class, "7"));
        // other has no remote id and was not named, so it stays.
        assertNotNull(Model.load(Alert.class, other.getId()));
    }

    /**
     * Runs the daily sync, as its alarm does, until the condition holds.
     */
    private void dailySync(BooleanSupplier done) {
        // The same receiver the daily alarm targets, sent directly instead of firing the alarm.
        app.sendBroadcast(new Intent(app, SyncReceiver.class));
        TestSupport.idleUntil(done);
    }

    /**
     * The server's record of the row.
     */
    private JsonObject record(String methodName, ModelSync<?> row) {
        // A record is matched when its server "id" equals the row's remoteId. If none matches, an
        // AssertionError is thrown instead of returning null.
        for (JsonObject record : server.getRecords(methodName))
            if (record.get("id").getAsString().equals(row.remoteId))
                return record;
        throw new AssertionError("no " + methodName + " " + row.remoteId);
    }

    private void runListsSync() {
        events.clear();
        requests.clear();
        // Creates the service and sends one start command (flags 0, startId 1), then idles until a
        // complete or error event is posted.
        Robolectric.buildService(DataSynchronizerService.class).create().startCommand(0, 1);
        TestSupport.idleUntil(() -> !events.isEmpty());
    }

    /**
     * Runs DataSender and gives the error its listeners were told of.
     */
    private RetrofitError send() {
        requests.clear();
        // One-element arrays let the listener lambda set values. done is needed because error
        // stays null on success.
        RetrofitError[] error = new RetrofitError[1];
        boolean[] done = new boolean[1];
        DataSender.sendPendingData(app, sender -> {
            error[0] = sender.getError();
            done[0] = true;
        });
        TestSupport.idleUntil(() -> done[0]);
        return error[0];
    }

    /**
     * A server at the api_url setting: the lists give PAGES, with the Version header when version
     * is set, and 500 to the failing request; an upload gets 500 when it comes first, else an id
     * after a while.
     */
    private void fakeServer() throws IOException {
        URI url = URI.create(app.getString(R.string.api_url));
        // Binding to the api_url host and port lets the app's client reach the fake unchanged, so
        // no ApiServer may hold that address at the same time.
        fake = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        fake.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + (query == null ? "" : " " + query.replaceAll(".*pagina=", ""));
            requests.add(request);
            boolean list = request.startsWith("GET");
            // requests.size() already counts this request. That means the first upload since the
            // last clear sees 1 and fails, while every later upload succeeds.
            boolean ok = list ? !request.equals(failing) : requests.size() > 1;
            if (!list && ok) {
                try {
                    // Successful uploads are delayed 300 ms, so a failed run's other replies
                    // arrive after that run has ended.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // A failed request gets "{}". A list gets its PAGES entry, or "[]" for an unlisted
            // page, wrapped in "values". Every successful upload gets id 7.
            byte[] body = (!ok ? "{}" : list ? "{\"values\":" + PAGES.getOrDefault(request, "[]") + "}" : "{\"id\":7}")
                    .getBytes(StandardCharsets.UTF_8);
            // Only list answers carry Version. Upload answers never do.
            if (list && version != null)
                exchange.getResponseHeaders().set("Version", version);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(ok ? 200 : 500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        fake.start();
    }

    /**
     * Without a location the patient is not sent on save.
     */
    private static Patient patient(String name, boolean located) {
        Patient patient = new Patient();
        patient.name = name;
        // The date is the epoch and the gender is "M". Only the coordinates vary between patients.
        patient.birthDate = new Date(0);
        patient.gender = "M";
        if (located) {
            patient.latitude = -23.5;
            patient.longitude = -46.6;
        }
        patient.save();
        return patient;
    }

    private static PatientDrug patientDrug(Patient patient, Drug drug) {
        PatientDrug patientDrug = new PatientDrug();
        patientDrug.patient = patient;
        patientDrug.drug = drug;
        // The row starts with the first default frequency.
        patientDrug.frequency = Frequency.defaultFrequencies[0].clone();
        patientDrug.dateStart = new Date();
        patientDrug.save(null);
        return patientDrug;
    }

    private static Drug drug(String remoteId, String name) {
        // The drug is built exactly as the lists would give it, then stored locally.
        Drug drug = remoteDrug(remoteId, name);
        drug.save();
        return drug;
    }

    private static Alert alert(String remoteId) {
        // Every test alert is typed "Alergia". The update test changes alert 7 to "Gravidez".
        Alert alert = remoteAlert(remoteId, "Alergia");
        alert.save();
        return alert;
    }

    /**
     * As the server's lists give them.
     */
    private static Drug remoteDrug(String remoteId, String name) {
        // Nothing is saved here. The batch methods receive these as the server's items.
        Drug drug = new Drug();
        drug.remoteId = remoteId;
        drug.name = name;
        return drug;
    }

    private static Alert remoteAlert(String remoteId, String type) {
        Alert alert = new Alert();
        alert.remoteId = remoteId;
        alert.alertType = type;
        return alert;
    }
}
