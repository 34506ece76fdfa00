/*
 * Reports the current network kind and passes connectivity-change broadcasts on to listeners. One
 * ConnectionStateChangeBroadcastReceiver is held statically. registerNetworkListener registers it
 * with the application context the first time it is needed, then adds each listener to it.
 * unregisterNetworkListener only removes listeners and leaves the receiver registered.
 * getNetworkType reads the active NetworkInfo and, for mobile networks, maps the telephony subtype
 * to a generation through mobileType. The listener methods synchronize on the class, so two
 * callers can't both see the receiver as null at once.
 */
package com.torvora.app.sjkh.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.torvora.app.sjkh.receiver.ConnectionStateChangeBroadcastReceiver;

/**
 * 网络状态与网络变化监听
 */
public class NetworkUtils {

    public enum NetworkType {
        NETWORK_NONE, NETWORK_WIFI, NETWORK_2G, NETWORK_3G, NETWORK_4G, NETWORK_5G, NETWORK_ETHERNET, NETWORK_UNKNOWN
    }

    /**
     * The single receiver shared by every listener; it stays null until init runs and is never
     * reset here.
     */
    private static ConnectionStateChangeBroadcastReceiver receiver;

    /** 注册唯一的网络变化广播接收器 */
    public static synchronized void init(Context appContext) {
        receiver = new ConnectionStateChangeBroadcastReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The shutdown broadcast is delivered to the same receiver as connectivity changes.
        filter.addAction(Intent.ACTION_SHUTDOWN);
        // registerNetworkListener passes the application context, so the registration isn't tied
        // to the lifetime of any one activity.
        appContext.registerReceiver(receiver, filter);
    }

    public static synchronized void registerNetworkListener(Context context,
            ConnectionStateChangeBroadcastReceiver.ConnectionStateListener listener) {
        if (receiver == null) {
            // The first listener triggers the registration; later calls reuse the same receiver.
            init(context.getApplicationContext());
        }
        receiver.addListener(listener);
    }

    public static synchronized void unregisterNetworkListener(Context context,
            ConnectionStateChangeBroadcastReceiver.ConnectionStateListener listener) {
        // Before any registration there is nothing to remove, so this does nothing.
        if (receiver != null) {
            receiver.removeListener(listener);
        }
    }

    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts the same as having no active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but isn't connected yet, for example one still connecting, reports
        // NETWORK_NONE.
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_NONE;
        }
        // Only Wi-Fi, Ethernet and mobile are told apart; any other transport, such as Bluetooth
        // or VPN, gives NETWORK_UNKNOWN.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.NETWORK_WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.NETWORK_ETHERNET;
            case ConnectivityManager.TYPE_MOBILE:
                return mobileType(info.getSubtype());
            default:
                return NetworkType.NETWORK_UNKNOWN;
        }
    }

    /**
     * Groups TelephonyManager subtype constants into generations, e.g. NETWORK_TYPE_LTE gives
     * NETWORK_4G and NETWORK_TYPE_HSPAP gives NETWORK_3G; any unlisted subtype, including
     * NETWORK_TYPE_UNKNOWN, gives NETWORK_UNKNOWN.
     */
    private static NetworkType mobileType(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkType.NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetworkType.NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN, mobile data carried over Wi-Fi, is counted as 4G here.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NetworkType.NETWORK_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType.NETWORK_5G;
            default:
                return NetworkType.NETWORK_UNKNOWN;
        }
    }
}
