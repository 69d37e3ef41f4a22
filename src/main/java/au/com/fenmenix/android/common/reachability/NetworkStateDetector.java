/*
 * Reports the kind of active network, whether it is connected, and its state, all read from the
 * ConnectivityManager on each call with nothing cached. getConnectionType sorts Wi-Fi and Ethernet
 * first, then sorts mobile networks into 2G, 4G or 3G by subtype name, testing in that order so
 * the first match wins. Anything that matches none of these is reported as TYPE_UNKNOWN.
 */
package au.com.fenmenix.android.common.reachability;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * Reads the active network from the ConnectivityManager.
 */
public class NetworkStateDetector implements INetworkStateDetector {

    private final ConnectivityManager connectivityManager;

    public NetworkStateDetector(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    @Override
    public String getConnectionType() {
        // getActiveNetworkInfo returns null when there is no default network, which is handled the
        // same as a network that is present but not connected.
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        // Lower-casing with Locale.US keeps the comparisons independent of the device locale; a
        // Turkish locale, for example, would otherwise change how "I" is lower-cased.
        final String type = info.getTypeName().toLowerCase(Locale.US);
        if (type.equals(WIFI)) {
            return TYPE_WIFI;
        }
        if (type.equals(TYPE_ETHERNET)) {
            return TYPE_ETHERNET;
        }
        if (type.equals(MOBILE)) {
            // A null subtype becomes "", which matches no subtype, so the result falls through to
            // TYPE_UNKNOWN.
            final String subtype = info.getSubtypeName() == null ? "" : info.getSubtypeName().toLowerCase(Locale.US);
            if (subtype.equals(GSM) || subtype.equals(GPRS) || subtype.equals(EDGE)) {
                return TYPE_2G;
            }
            if (subtype.equals(LTE) || subtype.equals(UMB) || subtype.equals(HSPA_PLUS) || subtype.equals(WIMAX)) {
                return TYPE_4G;
            }
            // CDMA is matched as a prefix, so any subtype name beginning with it counts as 3G.
            if (subtype.startsWith(CDMA) || subtype.equals(UMTS) || subtype.equals(ONEXRTT) || subtype.equals(EHRPD)
                    || subtype.equals(HSUPA) || subtype.equals(HSDPA) || subtype.equals(HSPA)) {
                return TYPE_3G;
            }
        }
        return TYPE_UNKNOWN;
    }

    @Override
    public boolean isConnected() {
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public NetworkInfo.State getConnectionState() {
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // With no active network this reports DISCONNECTED. Otherwise it returns the network's own
        // state, which may be something like CONNECTING rather than CONNECTED.
        return info == null ? NetworkInfo.State.DISCONNECTED : info.getState();
    }
}
