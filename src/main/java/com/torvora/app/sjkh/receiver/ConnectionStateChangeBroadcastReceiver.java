/*
 * Fans out connectivity broadcasts to registered listeners. A shutdown broadcast sends
 * onDisconnected to every listener without checking the network. Any other broadcast asks
 * NetworkUtils.getNetworkType to classify the current network and sends the matching callback to
 * all listeners: no network gives onDisconnected, wifi gives onWifiConnected, and 2G, 3G or 4G
 * give onMobileConnected. Any other network type notifies no one. Listeners are kept in a
 * concurrent queue, so they can be added or removed while a broadcast is being dispatched.
 */
package com.torvora.app.sjkh.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvora.app.sjkh.util.NetworkUtils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 网络连接状态变化广播接收器
 * 
 * @ClassName ConnectionStateChangeBroadcastReceiver
 * @PackageName com.torvora.app.sjkh.receiver
 */
public class ConnectionStateChangeBroadcastReceiver extends BroadcastReceiver {

    private static final String simpleName = ConnectionStateChangeBroadcastReceiver.class.getSimpleName();

    /**
     * A concurrent queue has weakly consistent iterators, so adding or removing a listener during
     * onReceive does not throw ConcurrentModificationException.
     */
    private ConcurrentLinkedQueue<ConnectionStateListener> listeners;

    public ConnectionStateChangeBroadcastReceiver() {
        listeners = new ConcurrentLinkedQueue<ConnectionStateListener>();
    }

    /**
     * The contains check uses equals(), so a listener added twice is stored once and gets one
     * callback per broadcast.
     */
    public void addListener(ConnectionStateListener connectionStateListener) {
        if (listeners != null && !listeners.contains(connectionStateListener))
            listeners.add(connectionStateListener);
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeListener(ConnectionStateListener connectionStateListener) {
        if (listeners != null && listeners.contains(connectionStateListener))
            listeners.remove(connectionStateListener);
    }

    public interface ConnectionStateListener {
        void onWifiConnected();

        void onMobileConnected();

        void onDisconnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listeners != null) {
            // Shutdown is checked first, so listeners hear onDisconnected at shutdown without the
            // network being queried.
            if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
                Iterator<ConnectionStateListener> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    ConnectionStateListener connectionStateListener = iterator.next();
                    connectionStateListener.onDisconnected();
                }
            } else {
                switch (NetworkUtils.getNetworkType(context)) {
                // 没网
                case NETWORK_NONE:
                    Iterator<ConnectionStateListener> noneIterator = listeners.iterator();
                    while (noneIterator.hasNext()) {
                        ConnectionStateListener connectionStateListener = noneIterator.next();
                        connectionStateListener.onDisconnected();
                    }
                    break;

                // wifi
                case NETWORK_WIFI:
                    Iterator<ConnectionStateListener> iterator = listeners.iterator();
                    while (iterator.hasNext()) {
                        ConnectionStateListener connectionStateListener = iterator.next();
                        connectionStateListener.onWifiConnected();
                    }
                    break;

                // 2G/3G/4G
                case NETWORK_2G:
                case NETWORK_3G:
                case NETWORK_4G:
                    Iterator<ConnectionStateListener> mobileIterator = listeners.iterator();
                    while (mobileIterator.hasNext()) {
                        ConnectionStateListener connectionStateListener = mobileIterator.next();
                        connectionStateListener.onMobileConnected();
                    }
                    break;

                // Network types other than none, wifi and 2G/3G/4G reach this case and no listener
                // is called.
                default:
                    break;
                }
            }
        }
    }
}
