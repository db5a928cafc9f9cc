/*
 * Drives the app through the Phone helper against a HostBridge on a loopback port to check the
 * transports: the HTTP relay chosen from the F4 menu, credential entry and storage, and the Net
 * TCP client. Each test points the app at the host through files appended in its data dir. It then
 * presses keys and waits until the status line, screen text or list of received events reaches the
 * expected value. Fixed sleeps leave room for background loops to end, or to show a duplicate,
 * before the checks that follow.
 */
package leap.hermesphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import hostbridge.HostBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    /**
     * True when some command the host received has exactly this text field.
     */
    private static boolean prompted(HostBridge host, String text) {
        for (JSONObject c : host.received) if (text.equals(c.optString("text"))) return true;
        return false;
    }

    /** Menu item 6 switches to HttpPipe; the credentials come from the legacy file. */
    @Test public void httpRelaySendsByPostAndPollsTheReply() throws Exception {
        // The host demands Basic auth for ad:gj, so the legacy hp_auth.txt below must carry the
        // same pair.
        HostBridge host = new HostBridge("ad:gj");
        int port = host.startHttp();
        Phone p = new Phone();
        p.append("hp_url.txt", "http://127.0.0.1:" + port + "/\n");
        p.append("hp_auth.txt", "ad:gj\n");
        p.press(KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_6);
        assertTrue(p.awaitStatus("host bridge up"));
        assertEquals("http up", p.tv.linkState);
        // The plain-text file is gone and SecretStore returns the same pair, so the credentials
        // were moved out of it.
        assertFalse(p.file("hp_auth.txt").exists());
        assertEquals("ad:gj", SecretStore.load(p.app));

        // Digit 2 gives か here; the screen must show the prompt line and the full reply, which the
        // host sends in 6-character deltas.
        p.digits("2").press(KeyEvent.KEYCODE_CALL);
        assertTrue(p.awaitScreen("> か\nyou said: か\n"));
        assertTrue(prompted(host, "か"));

        // Stopped until its poll loop has ended, then started again, the pipe polls anew.
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("pipe");
        f.setAccessible(true);
        Net.Pipe pipe = (Net.Pipe) f.get(p.app);
        pipe.stop();
        // The one-second wait lets the old poll loop end before start is called, as the comment
        // above requires.
        Thread.sleep(1000);
        pipe.start();
        p.digits("3").press(KeyEvent.KEYCODE_CALL);
        assertTrue(p.awaitScreen("you said: さ\n"));
        host.stop();
    }

    /**
     * Without credentials the relay answers 401; menu 7 saves them and the Basic header gets
     * through. Saved on USB and then switched to HTTP, the old poller is stopped.
     */
    @Test public void unauthorizedHintThenCredentialsSaved() throws Exception {
        HostBridge host = new HostBridge("ad:gj");
        int port = host.startHttp();
        Phone p = new Phone();
        p.append("hp_url.txt", "http://127.0.0.1:" + port + "\n");
        p.press(KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_6);
        assertTrue(p.awaitStatus("auth 401 -- F4 menu > credentials"));

        // F4 then 7 opens credential entry, which the next assertion confirms.
        p.press(KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_F2);
        assertTrue(p.tv.authEntry);
        // Keys 2 3 give "ad", STAR separates the user from the password, 4 5 give "gj", and
        // DPAD_CENTER saves, matching the host's ad:gj.
        p.digits("23").press(KeyEvent.KEYCODE_STAR).digits("45").press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(p.tv.authEntry);
        assertEquals("credentials saved for ad", p.tv.status);
        assertEquals("ad:gj", SecretStore.load(p.app));
        // ISO-8859-1 maps every byte to one char, so any content of hp_auth.bin can be searched
        // for the pair in the clear.
        assertFalse(new String(java.nio.file.Files.readAllBytes(p.file("hp_auth.bin").toPath()), "ISO-8859-1").contains("ad:gj"));

        // Digit 8 gives t here; the echoed reply proves the saved Basic header now gets through.
        p.digits("8").press(KeyEvent.KEYCODE_CALL);
        assertTrue(p.awaitScreen("you said: t\n"));

        // Back on USB, saved again (an HttpPipe starts beside it), then switched: one poller is left.
        p.press(KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_7);
        p.digits("23").press(KeyEvent.KEYCODE_STAR).digits("45").press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Switching back to HTTP and sending 9 (w) must go through exactly one HTTP poller.
        p.press(KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_6).digits("9").press(KeyEvent.KEYCODE_CALL);
        assertTrue(p.awaitScreen("you said: w\n"));
        // After a second of idle time a second poller would have delivered the reply again, so
        // "you said: w" must appear only once.
        Thread.sleep(1000);
        p.idle(0);
        assertEquals(p.screen().indexOf("you said: w"), p.screen().lastIndexOf("you said: w"));
        host.stop();
    }

    @Test public void netDeliversOnTheMainThreadAndReconnectsOnce() throws Exception {
        // Only the HTTP relay checks auth, so TCP needs none.
        final HostBridge host = new HostBridge(null);
        int port = host.startTcp();
        final List<String> got = new ArrayList<String>();
        final Net net = new Net("127.0.0.1", port, new Net.Listener() {
            @Override public void onEvent(JSONObject ev) {
                // Events must reach the listener on the main looper; a failed assertion here would
                // leave "got" without the event, and the wait below fails.
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                got.add(ev.optString("ev"));
            }
            @Override public void onLink(boolean up, String detail) { }
        });
        Phone waiter = new Phone();
        net.start();
        // The host greets each client with hello then sessions, so sessions marks the first
        // greeting as complete.
        assertTrue(waiter.await(new Callable<Boolean>() { public Boolean call() { return got.contains("sessions"); } }));
        net.stop();
        // After a restart, a second hello (index above 0) must arrive while the host counts one
        // client, so stop closed the first socket.
        net.start();
        assertTrue(waiter.await(new Callable<Boolean>() { public Boolean call() {
            return got.lastIndexOf("hello") > 0 && host.tcpClients() == 1; } }));
        // The 1.5 s pause checks that no extra reconnect opens a second socket later.
        Thread.sleep(1500);
        assertEquals(1, host.tcpClients());
        got.clear();
        net.send("prompt", "text", "hi");
        assertTrue(waiter.await(new Callable<Boolean>() { public Boolean call() { return got.contains("done"); } }));
        // The host emits user and then its deltas, so the first delta follows user directly, and
        // one user event means the prompt went out once.
        assertEquals(1, got.indexOf("delta") - got.indexOf("user"));
        assertEquals(got.indexOf("user"), got.lastIndexOf("user"));
        net.stop();
        host.stop();
    }
}
