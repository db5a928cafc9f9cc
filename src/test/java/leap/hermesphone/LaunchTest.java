package leap.hermesphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test public void launchShowsTitleAndRunsTheUsbPipe() throws Exception {
        final Phone p = new Phone();
        assertTrue(p.screen().startsWith("Hermes terminal / NP701KC"));
        assertTrue(p.tv.debugState().contains("hdr=\"Hermes\""));

        p.append("hp_down.txt", "{\"ev\":\"notice\",\"text\":\"from the host\"}\n");
        assertTrue(p.awaitScreen("from the host\n"));

        p.digits("8").idle(1000).digits("7").press(KeyEvent.KEYCODE_CALL);
        assertTrue(p.await(new Callable<Boolean>() { public Boolean call() throws Exception {
            return p.read("hp_up.txt").endsWith("\n"); } }));
        String up = p.read("hp_up.txt");
        assertEquals(1, up.split("\n").length);
        JSONObject cmd = new JSONObject(up.trim());
        assertEquals("prompt", cmd.getString("cmd"));
        assertEquals("やま", cmd.getString("text"));
    }

    @Test public void bootCompletedStartsTheTerminalAndNothingElseDoes() {
        Application ctx = RuntimeEnvironment.getApplication();
        BootReceiver r = new BootReceiver();
        r.onReceive(ctx, new Intent("android.intent.action.PRE_BOOT_COMPLETED"));
        r.onReceive(ctx, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(ctx).getNextStartedActivity());

        r.onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(ctx).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(shadowOf(ctx).getNextStartedActivity() != null);
    }
}
