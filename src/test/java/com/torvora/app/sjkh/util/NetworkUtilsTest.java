/*
 * Drives NetworkUtils and the recording screen through simulated connectivity changes. Each change
 * swaps Robolectric's active NetworkInfo, sends the connectivity broadcast and runs the main
 * looper, so receivers have fired before the assertions. One test checks that a registered
 * listener hears wifi, each mobile subtype and disconnection, and nothing after it is
 * unregistered. The other checks that SingleVideoActivity toasts on a lost network only while it
 * is set up.
 */
package com.torvora.app.sjkh.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.torvora.app.sjkh.receiver.ConnectionStateChangeBroadcastReceiver;
import com.torvora.app.sjkh.ui.SingleVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void change(int type, int subtype, boolean connected) {
        // A disconnected change leaves no active network at all (null), so type and subtype have
        // no effect in that case.
        NetworkInfo info = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype,
                true, NetworkInfo.State.CONNECTED) : null;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // Setting the info alone notifies no one; registered receivers react to the broadcast.
        // Idling the main looper delivers the broadcast before the caller checks results.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listenerHearsEachKindOfNetworkUntilUnregistered() {
        final List<String> heard = new ArrayList<>();
        ConnectionStateChangeBroadcastReceiver.ConnectionStateListener listener =
                new ConnectionStateChangeBroadcastReceiver.ConnectionStateListener() {
            public void onWifiConnected() { heard.add("wifi"); }
            public void onMobileConnected() { heard.add("mobile"); }
            public void onDisconnected() { heard.add("none"); }
        };
        NetworkUtils.registerNetworkListener(app, listener);
        change(ConnectivityManager.TYPE_WIFI, 0, true);
        // EDGE, HSPA and LTE are different mobile subtypes, and each one must still reach the
        // listener as a plain mobile event.
        change(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true);
        change(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, true);
        change(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
        change(ConnectivityManager.TYPE_MOBILE, 0, false);
        // This queries NetworkUtils directly, not through the listener, after the last change left
        // no active network.
        assertEquals(NetworkUtils.NetworkType.NETWORK_NONE, NetworkUtils.getNetworkType(app));
        NetworkUtils.unregisterNetworkListener(app, listener);
        // This wifi change comes after unregistering, so the expected list below has no sixth
        // entry.
        change(ConnectivityManager.TYPE_WIFI, 0, true);
        assertEquals("[wifi, mobile, mobile, mobile, none]", heard.toString());
    }

    @Test
    public void recordingScreenToastsWhenTheNetworkIsLostWhileShown() {
        // A front camera is registered with ShadowCamera so that one exists when the screen is set
        // up.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ActivityController<SingleVideoActivity> screen = Robolectric.buildActivity(SingleVideoActivity.class).setup();
        change(ConnectivityManager.TYPE_WIFI, 0, false);
        assertEquals("网络连接已断开,请检查网络是否连接", ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
        // Toasts are reset after the screen is destroyed, so a null latest toast shows that the
        // destroyed screen no longer reacts to a lost network.
        ShadowToast.reset();
        change(ConnectivityManager.TYPE_WIFI, 0, false);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
