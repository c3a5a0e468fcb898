/*
 * Builds and checks the packets two phones exchange on the local network, plus the pairing
 * helpers: normalising typed digits, making an 8-digit code, vetting an IPv4 address, and deriving
 * keys. codeKey hashes the code into a key, and sessionKey runs that key with the client and
 * server bytes through HMAC-SHA256. encode signs a packet under whichever key it is given and
 * decode verifies it the same way. rejection is the only reader that looks at packet fields before
 * the signature is verified.
 */
package ir.valvaro.ar;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Packet: 4-byte magic, version, type, payload in clear, HMAC-SHA256 of all before it. Payload sizes
 * by type: 1 hello 16, 2 accept 32, 3 control 26, 4 ack 36, 5 goodbye 0, 6 reject 17.
 */
final class PhoneProtocol {
    /**
     * Five bytes are compared as the header prefix; the type byte follows at index 5, so payloads
     * start at 6.
     */
    private static final byte[] MAGIC = {'V', 'A', 'R', 'L', 4};
    /**
     * Payload sizes indexed by type; index 0 is unused and decode rejects type 0 before reading
     * it.
     */
    private static final int[] SIZE = {-1, 16, 32, 26, 36, 0, 17};
    private static final SecureRandom RANDOM = new SecureRandom();

    static String digits(String s) {
        StringBuilder out = new StringBuilder(s);
        for (int i = 0; i < out.length(); i++) {
            char c = out.charAt(i);
            // Maps Extended Arabic-Indic and Arabic-Indic digits to ASCII, since the \d in codeKey
            // matches only 0 to 9 and would reject them.
            if (c >= '۰' && c <= '۹') out.setCharAt(i, (char) ('0' + c - '۰'));
            else if (c >= '٠' && c <= '٩') out.setCharAt(i, (char) ('0' + c - '٠'));
        }
        return out.toString();
    }

    /**
     * Zero-padded to eight digits, so a draw of 42 gives "00000042".
     */
    static String newCode() { return String.format(Locale.ROOT, "%08d", RANDOM.nextInt(100_000_000)); }

    static boolean isLocal(InetAddress a) {
        return a instanceof Inet4Address
            && (a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isLoopbackAddress());
    }

    /**
     * Compares the first prefix bits. Bit i is in byte i >> 3 under mask 0x80 >> (i & 7), so i = 9
     * checks byte 1 with 0x40. Mixed address lengths or a prefix out of range give false.
     */
    static boolean sameSubnet(InetAddress a, InetAddress b, int prefix) {
        byte[] x = a.getAddress(), y = b.getAddress();
        if (x.length != y.length || prefix < 0 || prefix > x.length * 8) return false;
        for (int i = 0; i < prefix; i++) if (((x[i >> 3] ^ y[i >> 3]) & (0x80 >> (i & 7))) != 0) return false;
        return true;
    }

    static InetAddress localAddress(String s) {
        s = s.trim();
        if (s.isEmpty()) throw new IllegalArgumentException("آدرس گوشی نمایشگر را وارد کن.");
        // The pattern allows 1 to 3 digits per part, so values such as 999 pass it and are caught
        // below.
        if (!s.matches("(\\d{1,3}\\.){3}\\d{1,3}"))
            throw new IllegalArgumentException("آدرس باید مانند 192.168.1.5 باشد.");
        byte[] raw = new byte[4];
        String[] parts = s.split("\\.");
        for (int i = 0; i < 4; i++) {
            int part = Integer.parseInt(parts[i]);
            if (part > 255) throw new IllegalArgumentException("هر بخش آدرس باید بین 0 تا 255 باشد.");
            raw[i] = (byte) part;
        }
        try {
            InetAddress address = InetAddress.getByAddress(raw);
            if (isLocal(address)) return address;
        } catch (java.net.UnknownHostException ignored) {}
        // Reached by both a non-local address and a failed getByAddress.
        throw new IllegalArgumentException("این آدرس شبکهٔ محلی نیست؛ آدرس نمایش‌داده‌شده در گوشی نمایشگر را وارد کن.");
    }

    /**
     * The code must be exactly eight ASCII digits; the 32-byte key is the SHA-256 of "phone-link "
     * followed by the code.
     */
    static byte[] codeKey(String code) {
        if (!code.matches("\\d{8}")) throw new IllegalArgumentException("کد اتصال باید ۸ رقم باشد.");
        try {
            return MessageDigest.getInstance("SHA-256")
                .digest(("phone-link " + code).getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static byte[] random(int n) {
        byte[] out = new byte[n];
        RANDOM.nextBytes(out);
        return out;
    }

    /**
     * HMAC-SHA256 keyed by pin over client then server, giving a 32-byte key.
     */
    static byte[] sessionKey(byte[] pin, byte[] client, byte[] server) {
        byte[] both = Arrays.copyOf(client, client.length + server.length);
        System.arraycopy(server, 0, both, client.length, server.length);
        return mac(pin, both, both.length);
    }

    static byte[] encode(int type, byte[] payload, byte[] key) {
        // copyOf fills in the magic and zero-pads to header + payload + 32; a 26-byte control
        // payload gives 64 bytes.
        byte[] packet = Arrays.copyOf(MAGIC, 6 + payload.length + 32);
        packet[5] = (byte) type;
        System.arraycopy(payload, 0, packet, 6, payload.length);
        // The MAC covers the header and payload, and its 32 bytes fill the tail.
        System.arraycopy(mac(key, packet, 6 + payload.length), 0, packet, 6 + payload.length, 32);
        return packet;
    }

    static int type(byte[] packet) {
        // 38 is the smallest valid packet: 6 header bytes plus a 32-byte MAC, which is a goodbye
        // with no payload.
        if (packet.length < 38 || !Arrays.equals(MAGIC, Arrays.copyOf(packet, 5))) return -1;
        return packet[5] & 0xff;
    }

    static byte[] decode(byte[] packet, int type, byte[] key) {
        // Length must match the type exactly, so trailing or missing bytes fail before the MAC is
        // computed.
        if (key == null || type < 1 || type >= SIZE.length || type(packet) != type
            || packet.length != 38 + SIZE[type]) return null;
        int end = packet.length - 32;
        // MessageDigest.isEqual compares the whole MAC, not stopping at the first differing byte.
        if (!MessageDigest.isEqual(mac(key, packet, end), Arrays.copyOfRange(packet, end, packet.length)))
            return null;
        return Arrays.copyOfRange(packet, 6, end);
    }

    /**
     * Reason of a reject answering this nonce, or 0. A host with another code cannot sign for this
     * key, so "wrong code" (1) counts unsigned; "display busy" (2) only when signed with this code.
     */
    static int rejection(byte[] packet, byte[] nonce, byte[] pin) {
        // Reject payload is a 16-byte nonce at bytes 6 to 21 and a reason byte at 22, read here
        // before any MAC check.
        if (type(packet) != 6 || packet.length != 38 + 17
            || !Arrays.equals(nonce, Arrays.copyOfRange(packet, 6, 22))) return 0;
        int reason = packet[22];
        if (decode(packet, 6, pin) == null) return reason == 1 ? 1 : 0;
        return reason == 1 || reason == 2 ? reason : 0;
    }

    /** True if a follows b in 32-bit wrap-around order (less than half the range ahead). */
    static boolean newer(long a, long b) {
        // Distance ahead modulo 2^32. For a = 1 and b = 0xffffffff the gap is 2, so true; equal
        // values give 0, so false.
        long gap = (a - b) & 0xffffffffL;
        return gap > 0 && gap < 0x80000000L;
    }

    static ByteBuffer buffer(byte[] data) { return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN); }

    /**
     * A new Mac per call, keyed each time; HMAC-SHA256's 32-byte output matches the packet tail.
     * Checked exceptions become IllegalStateException.
     */
    private static byte[] mac(byte[] key, byte[] data, int length) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(data, 0, length);
            return mac.doFinal();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
