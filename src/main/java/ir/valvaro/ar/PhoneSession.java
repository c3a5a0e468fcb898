/*
 * Holds the process-wide phone host and its room code in static fields, so the host outlives a
 * single activity. resume cancels any pending shutdown and lazily creates the code and the host.
 * pause schedules a shutdown one second later on the main looper, so a quick pause followed by
 * resume keeps the same host. end closes the host at once and clears the code, so the next resume
 * issues a fresh code. addresses separately lists this phone's local addresses for display.
 */
package ir.valvaro.ar;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;

/** Keeps the phone host alive across short activity pauses. */
final class PhoneSession {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static String code = "";
    private static volatile PhoneLink.Host host;
    /**
     * Clears the field before closing, so a later resume finds null and builds a new host.
     */
    private static final Runnable stop = () -> {
        PhoneLink.Host current = host;
        host = null;
        if (current != null) current.close();
    };

    /**
     * Removing the pending stop first prevents a scheduled close from shutting down the host this
     * call returns.
     */
    static synchronized PhoneLink.Host resume() throws SocketException {
        main.removeCallbacks(stop);
        if (code.isEmpty()) code = PhoneProtocol.newCode();
        // A missing or no-longer-running host is rebuilt with the same code, so the code already
        // given to peers stays valid.
        if (host == null || !host.running()) host = new PhoneLink.Host(code, 38742);
        return host;
    }

    static PhoneLink.Host host() {
        return host;
    }

    static String code() {
        return code;
    }

    static void pause() {
        main.removeCallbacks(stop);
        // Removing before posting leaves at most one pending stop and restarts the 1000 ms
        // countdown on each pause.
        main.postDelayed(stop, 1_000);
    }

    static synchronized void end() {
        main.removeCallbacks(stop);
        // Runs the close synchronously on the caller's thread instead of waiting for the delayed
        // post.
        stop.run();
        code = "";
    }

    static void newRoom() throws SocketException {
        end();
        resume();
    }

    /** Returns private unicast phone addresses, Wi-Fi/hotspot first. */
    static String addresses() {
        try {
            ArrayList<String> wifi = new ArrayList<>(), others = new ArrayList<>();
            Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
            if (networks == null) return "";
            while (networks.hasMoreElements()) {
                NetworkInterface device = networks.nextElement();
                if (!device.isUp() || device.isLoopback() || device.isPointToPoint()) continue;
                String name = device.getName().toLowerCase(Locale.ROOT);
                // Interfaces whose lowercased name starts with any prefix in this pattern are
                // skipped, for example "rmnet0" or "tun1".
                if (name.matches("^(rmnet|ccmni|pdp|wwan|tun|ppp|ipsec|clat).*")) continue;
                Enumeration<InetAddress> addresses = device.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!PhoneProtocol.isLocal(address) || address.isLoopbackAddress()) continue;
                    // Addresses on interfaces named wlan, ap or swlan go to the first list.
                    // wifi.addAll then places them ahead of all others in the newline-joined
                    // result. Any exception, or a null interface list, yields an empty string.
                    if (name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan")) {
                        wifi.add(address.getHostAddress());
                    } else others.add(address.getHostAddress());
                }
            }
            wifi.addAll(others);
            return TextUtils.join("\n", wifi);
        } catch (Exception ignored) {
            return "";
        }
    }
}
