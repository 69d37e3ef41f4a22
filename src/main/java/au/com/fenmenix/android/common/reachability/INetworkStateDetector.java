/*
 * Declares what a network state detector reports: a connection type string, whether a connection
 * exists, and the platform's NetworkInfo.State. The constants are the lowercase strings used for
 * connection speed classes, the wifi and mobile categories, and the individual mobile radio
 * technologies.
 */
package au.com.fenmenix.android.common.reachability;

import android.net.NetworkInfo;

public interface INetworkStateDetector {
    /**
     * TYPE_WIFI and the WIFI category hold the same string "wifi", so comparing a returned value
     * against either gives the same answer.
     */
    final static String TYPE_UNKNOWN = "unknown";
    final static String TYPE_ETHERNET = "ethernet";
    final static String TYPE_WIFI = "wifi";
    final static String TYPE_2G = "2g";
    final static String TYPE_3G = "3g";
    final static String TYPE_4G = "4g";
    final static String TYPE_NONE = "none";

    // categories
    final static String WIFI = "wifi";
    final static String MOBILE = "mobile";

    // mobile connection types
    final static String GSM = "gsm";
    final static String GPRS = "gprs";
    final static String EDGE = "edge";
    final static String UMTS = "umts";
    final static String HSPA = "hspa";
    final static String HSDPA = "hsdpa";
    final static String HSPA_PLUS = "hspa+";
    final static String HSUPA = "hsupa";
    final static String CDMA = "cdma";
    final static String EHRPD = "ehrpd";
    final static String ONEXRTT = "1xrtt";
    final static String LTE = "lte";
    final static String UMB = "umb";
    final static String WIMAX = "wimax";

    String getConnectionType();

    boolean isConnected();

    /**
     * The result is Android's NetworkInfo.State enum, such as CONNECTED or DISCONNECTED, rather
     * than one of the strings above.
     */
    NetworkInfo.State getConnectionState();
}
