package ir.valvaro.ar;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// SKELETON (issue 3).
final class PhoneProtocol {
    static String digits(String s) { return s; }
    static String newCode() { return "12345678"; }
    static boolean isLocal(InetAddress a) { return true; }
    static boolean sameSubnet(InetAddress a, InetAddress b, int prefix) { return false; }
    static InetAddress localAddress(String s) { throw new IllegalArgumentException(s); }
    static byte[] codeKey(String code) { return new byte[32]; }
    static byte[] random(int n) { return new byte[n]; }
    static byte[] sessionKey(byte[] pin, byte[] client, byte[] server) { return new byte[32]; }
    static byte[] encode(int type, byte[] payload, byte[] key) { return new byte[0]; }
    static int type(byte[] packet) { return -1; }
    static byte[] decode(byte[] packet, int type, byte[] key) { return null; }
    static int rejection(byte[] packet, byte[] nonce, byte[] pin) { return 0; }
    static boolean newer(long a, long b) { return false; }
    static ByteBuffer buffer(byte[] data) { return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN); }
}
