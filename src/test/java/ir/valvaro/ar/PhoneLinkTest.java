/*
 * Tests the phone-to-phone link over real UDP sockets on the loopback address, and the display and
 * gun screens that drive it. Gun supplies each outgoing control frame. Host and Client work on
 * their own threads, so waitFor polls a condition until it holds. The screen tests share
 * PhoneSession's global session, which end releases after each test. The socket tests build their
 * own Host with 0 as its second argument, ask host.port() for the port, and close it by
 * try-with-resources.
 */
package ir.valvaro.ar;

import android.app.Activity;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class PhoneLinkTest {
    /**
     * An eight-digit code, the form PhoneProtocol.codeKey accepts. Host and clients share it
     * unless a test wants a mismatch.
     */
    static final String CODE = "24681357";

    /** A gun phone held still with its sensor fresh. */
    static final class Gun implements PhoneLink.Input {
        final PhoneControls c = new PhoneControls();
        /**
         * Identity quaternion with w last, so the aim never moves. It is volatile because the
         * client's thread reads it while it sends.
         */
        volatile float[] q = {0, 0, 0, 1};
        /**
         * Each frame first records a motion sample stamped with the current time, so the host
         * never sees stale controls, then serializes the controls.
         */
        @Override public byte[] frame() { c.motion(q, 3, PhoneLink.now()); return c.frame(); }
    }

    /**
     * Runs step, then sleeps 10 ms, until done holds. It fails with "timed out" once 10 s of
     * PhoneLink.now() time have passed.
     */
    static void waitFor(BooleanSupplier done, Runnable step) throws InterruptedException {
        long end = PhoneLink.now() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", PhoneLink.now() < end);
            step.run();
            Thread.sleep(10);
        }
    }

    /**
     * Waits until the session's port is free again, so that the next screen test can bind it.
     */
    @After public void end() throws InterruptedException { Views.endSession(); }

    @Test public void displayShowsAddressesAndCodeAndNewCodeMakesAnother() throws InterruptedException {
        Activity host = Robolectric.buildActivity(PhoneHostActivity.class).setup().get();
        // Runs the main-thread work the screen posted, so that the session has started and its
        // code is on screen.
        idleMainLooper();
        // Views.text throws when no view shows the session's code, so this line also checks that
        // the code is displayed.
        String code = Views.text(host, PhoneSession.code()).getText().toString();
        assertTrue(code.matches("[0-9]{8}"));
        Views.text(host, "منتظر اتصال گوشی تفنگ");
        assertTrue(PhoneSession.host().running());
        // Only local, non-loopback IPv4 addresses are listed, or the hint when there are none.
        String shown = Views.all(host.getWindow().getDecorView(), android.widget.TextView.class).get(2).getText().toString();
        if (!shown.equals("وای‌فای یا هات‌اسپات را روشن کن"))
            for (String line : shown.split("\n")) assertFalse(PhoneProtocol.localAddress(line).isLoopbackAddress());
        Views.click(host, "کد تازه");
        if (PhoneSession.host() == null) {
            // The closed socket still held the port (see Views.endSession): the screen says so, and
            // the button works again once the port is free.
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("BindException"));
            Views.endSession();
            Views.click(host, "کد تازه");
        }
        assertNotEquals(code, PhoneSession.code());
        Views.text(host, PhoneSession.code());
    }

    @Test public void rightCodeHandshakesSendsFramesAndGetsGameState() throws Exception {
        try (PhoneLink.Host host = new PhoneLink.Host(CODE, 0)) {
            // The client must receive these fields unchanged. The asserts below read back phase 2,
            // level 3, score 1500 and both flags true.
            host.state = new PhoneLink.State(2, 1, true, 7, 3, 4, 20, 1500, false, true);
            Gun gun = new Gun();
            // Two start presses and one pause, which the host's sample must count as start 2 and
            // pause 1.
            gun.c.start(); gun.c.start(); gun.c.pause();
            PhoneLink.Client client = new PhoneLink.Client("127.0.0.1", host.port(), CODE, gun);
            // Both directions must work: the client needs a state from the host, and the host
            // needs a sample from the client.
            waitFor(() -> client.fresh() && host.sample.fresh(), () -> {});
            PhoneLink.Sample sample = host.sample;
            assertTrue(sample.packet.valid);
            assertEquals(2, sample.start);
            assertEquals(1, sample.pause);
            PhoneLink.State state = client.state;
            assertEquals(2, state.phase);
            assertEquals(3, state.level);
            assertEquals(1500, state.score);
            assertTrue(state.centered && state.cowboy);
            // The round trip must have been measured (not negative) and stay within 400 on
            // loopback.
            assertTrue(client.rtt >= 0 && client.rtt <= 400);
            client.close();
            // The goodbye frees the display at once.
            waitFor(() -> host.sample.packet == null, () -> {});
        }
    }

    @Test public void wrongCodeIsRejectedAndSecondPhoneFindsDisplayBusy() throws Exception {
        try (PhoneLink.Host host = new PhoneLink.Host(CODE, 0);
             PhoneLink.Client first = new PhoneLink.Client("127.0.0.1", host.port(), CODE, new Gun())) {
            // first connects before the others, so the display is taken when they try.
            waitFor(first::fresh, () -> {});
            try (PhoneLink.Client wrong = new PhoneLink.Client("127.0.0.1", host.port(), "11112222", new Gun());
                 PhoneLink.Client second = new PhoneLink.Client("127.0.0.1", host.port(), CODE, new Gun())) {
                // Rejection 1 marks the wrong code and 2 marks a busy display.
                waitFor(() -> wrong.rejection == 1 && second.rejection == 2, () -> {});
                assertTrue(host.diagnostic.contains("کد"));
                assertFalse(wrong.fresh() || second.fresh());
                // Rejecting the other two must not drop the client that is already connected.
                assertTrue(first.fresh());
            }
        }
    }

    @Test public void gunRefusesBadAddressCodeAndItsOwnAddress() throws Exception {
        Activity gun = Robolectric.buildActivity(PhoneGunActivity.class).setup().get();
        List<EditText> fields = Views.all(gun.getWindow().getDecorView(), EditText.class);
        // Each case gives an address, a code, and text the status view must come to contain. The
        // cases are an empty address, a three-part address, a public address, a short code, and
        // loopback written in Persian digits, which must still count as this phone's own address.
        String[][] cases = {
            {"", CODE, "آدرس گوشی نمایشگر را وارد کن"},
            {"192.168.1", CODE, "مانند 192.168.1.5"},
            {"8.8.8.8", CODE, "شبکهٔ محلی نیست"},
            {"192.168.1.5", "1234", "۸ رقم"},
            {"۱۲۷.۰.۰.۱", "۲۴۶۸۱۳۵۷", "متعلق به همین گوشی"}};
        for (String[] c : cases) {
            fields.get(0).setText(c[0]);
            fields.get(1).setText(c[1]);
            Views.click(gun, "وصل شدن به بازی");
            // Validation may answer through main-looper work, so each poll advances that looper by
            // 100 ms. The message is in the second TextView in tree order.
            waitFor(() -> Views.all(gun.getWindow().getDecorView(), android.widget.TextView.class).get(1)
                .getText().toString().contains(c[2]), () -> shadowOf(gun.getMainLooper()).idleFor(Duration.ofMillis(100)));
        }
    }
}
