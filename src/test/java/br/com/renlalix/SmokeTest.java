package br.com.renlalix;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.renlalix.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void boots() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RenlaLixApplication);
        Robolectric.buildActivity(MainActivity.class).setup();
    }
}
