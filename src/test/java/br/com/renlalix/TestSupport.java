package br.com.renlalix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.karumi.dexter.Dexter;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import br.com.renlalix.activity.MainActivity;
import br.com.renlalix.sync.DataGetter;
import br.com.renlalix.sync.DataSynchronizer;

/**
 * Shared by the tests: the main looper, waits on work done off the main thread (Retrofit, the
 * server stand-in, AsyncTask) and Dexter's static instance, which outlives each test's Application.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, for at most ten seconds.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /**
     * Loads the bundled lists as the first start of MainActivity does.
     */
    public static void loadLists() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> !DataSynchronizer.neverSynced(main.get(), DataGetter.SYNCHRONIZER_NAME));
        // Off the EventBus, which outlives the test.
        main.pause().stop().destroy();
    }

    /**
     * Hands Dexter this test's Application, as RenlaLixApplication.onCreate does on a fresh process.
     */
    public static void resetDexter() throws Exception {
        Field instance = Dexter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Dexter.initialize(RuntimeEnvironment.getApplication());
    }
}
