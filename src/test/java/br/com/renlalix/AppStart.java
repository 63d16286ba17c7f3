/*
 * Runs the app once, outside the test suite. main starts ApiServer, runs this class's single test
 * through JUnit, prints each failure's trace, stops the server and exits with 0 on success and 1
 * otherwise. The test builds MainActivity under Robolectric and waits, for about ten seconds at
 * most, until the lists have synced. It then prints the action bar title, every patient row, every
 * side menu row and the three alarm options. texts flattens each view into one line.
 */
package br.com.renlalix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.renlalix.activity.MainActivity;
import br.com.renlalix.server.ApiServer;
import br.com.renlalix.sync.DataGetter;
import br.com.renlalix.sync.DataSynchronizer;

/**
 * The start of the app in its host (not part of the test suite): starts the API server stand-in,
 * boots RenlaLixApplication from the manifest under Robolectric, launches the launcher activity
 * and prints what its screen shows. Run with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) throws Exception {
        // Started before the run and stopped only after it, so the server is up for every request
        // the test makes.
        ApiServer server = ApiServer.start();
        // runClasses runs the class with the RobolectricTestRunner named in @RunWith; failures are
        // collected in the Result, not thrown.
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        // The exit code tells the build whether the run passed, and System.exit ends the JVM even
        // if threads are still running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // adapters exist when they are read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first start loads the bundled lists off the main thread.
        for (int i = 0; i < 100 && DataSynchronizer.neverSynced(activity, DataGetter.SYNCHRONIZER_NAME); i++) {
            // The sleep gives the background load time to work, and idle then runs what it posted
            // to the main looper; after 100 rounds the screen is printed whether or not the sync
            // has finished.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + activity.getSupportActionBar().getTitle());
        ListView patientList = (ListView) activity.findViewById(R.id.patient_list);
        ListAdapter patients = patientList.getAdapter();
        System.out.println("Pacientes: " + patients.getCount());
        for (int i = 0; i < patients.getCount(); i++) {
            // getView with a null convertView inflates a fresh row for each position.
            System.out.println("  " + texts(patients.getView(i, null, patientList)));
        }
        System.out.println("Menu:");
        ListView menuList = (ListView) activity.findViewById(R.id.side_menu_list);
        ListAdapter menu = menuList.getAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            System.out.println("  " + texts(menu.getView(i, null, menuList)));
        }
        // Each option view goes through texts, so a lone TextView prints its own text and a group
        // prints its children's.
        System.out.println("Alarme: " + texts(activity.findViewById(R.id.alarm_options_silent)) + " | "
                + texts(activity.findViewById(R.id.alarm_options_vibrate)) + " | "
                + texts(activity.findViewById(R.id.alarm_options_normal)));
    }

    /**
     * Walks the views depth first: a TextView, Button subclasses included, gives its text, a
     * ViewGroup joins its children's non-empty texts with single spaces, and any other view, or a
     * null from findViewById, gives "". A row holding TextViews "Ana" and "" plus an ImageView
     * gives "Ana".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? " " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
