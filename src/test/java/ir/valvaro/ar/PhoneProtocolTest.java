/*
 * Unit tests of PhoneProtocol's helpers and Rotation's quaternion math, with no screen involved.
 * They cover digit normalization and code keys, wrapping 32-bit comparison, local-address and
 * subnet checks, packet encoding and decoding, rejection replies, and the sensor-to-game rotation.
 * KEY and OTHER are the keys of two different codes, for cases where host and gun disagree.
 */
package ir.valvaro.ar;

import org.junit.Test;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class PhoneProtocolTest {
    private static final byte[] KEY = PhoneProtocol.codeKey("24681357"), OTHER = PhoneProtocol.codeKey("11112222");

    /**
     * localAddress throws IllegalArgumentException for text that is not a local IPv4 literal, as
     * the last test's loop shows.
     */
    private static InetAddress ip(String s) { return PhoneProtocol.localAddress(s); }

    @Test public void digitsAndCodesAreAsciiWhateverTheLocale() {
        // Persian and Arabic-Indic digits become ASCII, while the Arabic decimal separator and
        // other characters stay as they are.
        assertEquals("123٫5 / 7890", PhoneProtocol.digits("۱۲۳٫۵ / ٧٨٩٠"));
        Locale old = Locale.getDefault();
        // A Persian default locale must not make newCode give non-ASCII digits.
        Locale.setDefault(Locale.forLanguageTag("fa-IR"));
        try { assertTrue(PhoneProtocol.newCode().matches("[0-9]{8}")); } finally { Locale.setDefault(old); }
        assertThrows(IllegalArgumentException.class, () -> PhoneProtocol.codeKey("1234567"));
        // codeKey wants exactly eight ASCII digits: seven digits fail, and so do eight Persian
        // digits, since codeKey does not normalize them itself.
        assertThrows(IllegalArgumentException.class, () -> PhoneProtocol.codeKey("۱۲۳۴۵۶۷۸"));
    }

    @Test public void newerWrapsAround32Bits() {
        // The cases fit a wrapping rule: a is newer when (a − b) mod 2^32 lies in 1..0x7fffffff.
        // So 0 follows 0xffffffff (difference 1). 0x80000000 is exactly half the range and is not
        // newer, and equal values are not newer.
        assertTrue(PhoneProtocol.newer(0, 0xffffffffL));
        assertTrue(PhoneProtocol.newer(0x7fffffffL, 0));
        assertFalse(PhoneProtocol.newer(0xffffffffL, 0));
        assertFalse(PhoneProtocol.newer(0x80000000L, 0));
        assertFalse(PhoneProtocol.newer(5, 5));
    }

    @Test public void onlyLocalAddressesAndMatchingSubnets() throws Exception {
        // /24 compares the first three bytes, so .5 and .200 match. /25 adds the top bit of the
        // last byte, which is clear in 5 and set in 200 (11001000).
        assertTrue(PhoneProtocol.sameSubnet(ip("192.168.1.5"), ip("192.168.1.200"), 24));
        assertFalse(PhoneProtocol.sameSubnet(ip("192.168.1.5"), ip("192.168.1.200"), 25));
        // /12 keeps the top four bits of the second byte: 16 is 00010000 and 31 is 00011111, so
        // both share 0001.
        assertTrue(PhoneProtocol.sameSubnet(ip("172.16.9.1"), ip("172.31.0.1"), 12));
        // An IPv6 address does not match an IPv4 one, even at /8.
        assertFalse(PhoneProtocol.sameSubnet(InetAddress.getByName("fe80::1"), ip("10.0.0.1"), 8));
        // Link-local 169.254.x.x counts as local.
        assertTrue(PhoneProtocol.isLocal(ip("169.254.3.4")));
        // Refused: a public address, a 100.64 address, an octet above 255, a non-numeric part, and
        // a host name.
        for (String bad : new String[]{"8.8.8.8", "100.64.0.1", "192.168.1.256", "192.168.1.x", "host.local"})
            assertThrows(bad, IllegalArgumentException.class, () -> ip(bad));
    }

    @Test public void decodeRefusesTamperedForeignOrMistypedPackets() {
        byte[] frame = PhoneProtocol.random(26), packet = PhoneProtocol.encode(3, frame, KEY);
        assertTrue(packet.length <= 128);
        assertArrayEquals(frame, PhoneProtocol.decode(packet, 3, KEY));
        // decode gives null when the type differs from the expected one, when no key is given, or
        // when the packet is one byte short.
        assertNull(PhoneProtocol.decode(packet, 4, KEY));
        assertNull(PhoneProtocol.decode(packet, 3, null));
        assertNull(PhoneProtocol.decode(Arrays.copyOf(packet, packet.length - 1), 3, KEY));
        // Flipping one bit of byte 9 must make decode refuse the packet.
        packet[9] ^= 1;
        assertNull(PhoneProtocol.decode(packet, 3, KEY));
        assertEquals(0, PhoneProtocol.decode(PhoneProtocol.encode(5, new byte[0], KEY), 5, KEY).length);
        // type gives -1 for three zero bytes and for 128 random bytes alike.
        assertEquals(-1, PhoneProtocol.type(new byte[3]));
        assertEquals(-1, PhoneProtocol.type(PhoneProtocol.random(128)));
        // The host echoes an undecodable hello's bytes 6..21: the nonce travels in clear there.
        byte[] nonce = PhoneProtocol.random(16);
        assertArrayEquals(nonce, Arrays.copyOfRange(PhoneProtocol.encode(1, nonce, OTHER), 6, 22));
    }

    @Test public void rejectionReasons() {
        // A rejection payload is the gun's 16-byte nonce followed by one reason byte: 1 for a
        // wrong code, 2 for busy.
        byte[] nonce = PhoneProtocol.random(16), busy = Arrays.copyOf(nonce, 17), wrong = busy.clone();
        busy[16] = 2;
        wrong[16] = 1;
        assertEquals(2, PhoneProtocol.rejection(PhoneProtocol.encode(6, busy, KEY), nonce, KEY));
        // A host with another code signs with its own key; "wrong code" still counts, "busy" not.
        assertEquals(1, PhoneProtocol.rejection(PhoneProtocol.encode(6, wrong, OTHER), nonce, KEY));
        // A busy reply under another key gives 0, and so does a reply that echoes a nonce the gun
        // never sent.
        assertEquals(0, PhoneProtocol.rejection(PhoneProtocol.encode(6, busy, OTHER), nonce, KEY));
        assertEquals(0, PhoneProtocol.rejection(PhoneProtocol.encode(6, wrong, KEY), PhoneProtocol.random(16), KEY));
    }

    /**
     * Compares only x, y and z, each within 1e-5, and prints the actual vector on failure.
     */
    private static void near(float[] expected, float[] actual) {
        for (int i = 0; i < 3; i++) assertEquals(Arrays.toString(actual), expected[i], actual[i], 1e-5f);
    }

    @Test public void sensorToGameTurnsWithThePhone() {
        float quarter = (float) Math.PI / 2;
        // Flat, screen up, top edge ahead: the gun aims straight ahead.
        near(new float[]{0, 0, -1}, Rotation.forward(Rotation.sensorToGame(Rotation.identity())));
        // Turned left about the world's up axis, it aims left; top edge raised, it aims up.
        near(new float[]{-1, 0, 0}, Rotation.forward(Rotation.sensorToGame(Rotation.axis(0, 0, 1, quarter))));
        near(new float[]{0, 1, 0}, Rotation.forward(Rotation.sensorToGame(Rotation.axis(1, 0, 0, quarter))));
        // Rolled right about its top edge, its screen (the gun's up) faces right.
        float[] roll = Rotation.sensorToGame(Rotation.axis(0, 1, 0, quarter));
        near(new float[]{1, 0, 0}, Rotation.vector(roll, 0, 1, 0));
        // Recentring: the offset times the current pose gives the camera's orientation.
        float[] camera = Rotation.axis(0, 1, 0, .7f), gun = Rotation.sensorToGame(Rotation.axis(0, 0, 1, 1.1f));
        near(Rotation.forward(camera), Rotation.forward(Rotation.multiply(Rotation.multiply(camera, Rotation.inverse(gun)), gun)));
        // A quaternion with a NaN part normalizes to the identity instead of spreading NaN.
        assertArrayEquals(Rotation.identity(), Rotation.normalize(new float[]{0, Float.NaN, 0, 1}), 0);
    }
}
