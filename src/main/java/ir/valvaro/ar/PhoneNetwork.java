/*
 * Decides which local network a datagram socket should use to reach a peer phone. It works only
 * through the PhoneLink.SocketRoute bind method. The method first refuses a destination that
 * belongs to this phone. Otherwise it leaves routing alone when the active network is a VPN. If
 * neither applies, it picks the non-VPN Wi-Fi or Ethernet network whose link address shares the
 * longest matching prefix with the destination, and binds the socket to it. Each outcome writes a
 * status text to description, which other code can read.
 */
package ir.valvaro.ar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;

/** Binds the socket to the Wi-Fi or Ethernet network that shares the peer's subnet. */
final class PhoneNetwork implements PhoneLink.SocketRoute {
    private final ConnectivityManager manager;
    /**
     * Volatile so a thread other than the one running bind sees the latest status. Each bind call
     * overwrites it, so it reflects only the most recent call.
     */
    volatile String description = "در حال بررسی شبکه…";

    PhoneNetwork(Context context) {
        // The service lookup can yield null, and bind then skips network selection entirely.
        manager = (ConnectivityManager)context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override public void bind(DatagramSocket socket, InetAddress destination) throws IOException {
        // A non-null interface means the destination address is assigned to this phone itself, so
        // bind fails before touching the socket.
        NetworkInterface device = NetworkInterface.getByInetAddress(destination);
        if (device != null) throw new IOException(
                "این آدرس متعلق به همین گوشی است؛ آدرس گوشی نمایشگر را وارد کن.");
        // Written first so this default status remains when there is no manager or no network
        // matches.
        description = "مسیر محلی گوشی؛ هر دو دستگاه به یک وای‌فای یا هات‌اسپات وصل باشند.";
        if (manager == null) return;
        try {
            Network active = manager.getActiveNetwork();
            NetworkCapabilities current = active == null ? null : manager.getNetworkCapabilities(active);
            // With a VPN active, bind returns without binding, leaving the socket on the system's
            // default route.
            if (current != null && current.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                description = "VPN روشن است؛ اگر اتصال انجام نشد، آن را در هر دو گوشی خاموش کن.";
                return;
            }
            Network selected = null;
            // Starting at 0 means only addresses with a positive prefix length can be chosen, and
            // the prefix test below is applied with that length.
            int bestPrefix = 0;
            for (Network candidate : manager.getAllNetworks()) {
                NetworkCapabilities c = manager.getNetworkCapabilities(candidate);
                LinkProperties properties = manager.getLinkProperties(candidate);
                if (c == null || properties == null || c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                if (!c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && !c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) continue;
                for (LinkAddress link : properties.getLinkAddresses()) {
                    // The strict greater-than keeps the longest matching prefix and, on a tie, the
                    // first network found. For example, a /16 match is replaced by a later /24
                    // match, but a second /24 match is ignored.
                    if (link.getPrefixLength() > bestPrefix &&
                            PhoneProtocol.sameSubnet(link.getAddress(), destination, link.getPrefixLength())) {
                        bestPrefix = link.getPrefixLength();
                        selected = candidate;
                    }
                }
            }
            // When nothing matched, the socket stays unbound and the default status set above
            // remains.
            if (selected != null) {
                selected.bindSocket(socket);
                description = "شبکهٔ محلی انتخاب شد؛ اینترنت برای اتصال لازم نیست.";
            }
        } catch (SecurityException error) {
            description = "دسترسی بررسی شبکه در دسترس نیست؛ مسیر پیش‌فرض گوشی استفاده می‌شود.";
        }
    }
}
