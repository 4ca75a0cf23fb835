/*
 * Robolectric tests that link the home screen, VPNActivity with its MainFragment, and the two
 * services that follow the VPN. Pausing the home screen with the VPN on is expected to start
 * BackgroundServiceUse after five minutes, and that service disconnects the VPN. Resuming, or
 * moving between the app's own screens, must prevent this, and destroying the home screen stops
 * BackgroundService only when the VPN is off. The tests fake the running services through the
 * ActivityManager shadow, and @After stops the VPN because its state is process-wide.
 */
package com.draretix.weblive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draretix.weblive.view.MainActivity;
import com.draretix.weblive.view.MainFragment;
import com.draretix.weblive.view.VPNActivity;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;

import example.backend.Backend;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The VPN screen, its switch, and the services that follow the VPN's state.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private final Backend backend = new Backend();

    @Before
    public void start() throws Exception {
        // Backend runs so that the home screen's fetch and reports have somewhere to go; these
        // tests do not read them.
        backend.start();
    }

    @After
    public void stop() throws Exception {
        OpenVPNThread.stop();
        backend.shutdown();
    }

    private static String started(ActivityController<?> controller) {
        // getNextStartedActivity also removes the intent, so two calls in a row check two separate
        // launches.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static void setRunningService(Class<?> service) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(RuntimeEnvironment.getApplication(), service);
        // Replaces the whole running-services list with this one entry, which is what the home
        // screen sees when it asks which services run.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
                .setServices(Collections.singletonList(info));
    }

    private static void idleFiveMinutes() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    }

    @Test
    public void settingsOpensVpnScreenWhoseHomeAndBackOpenHome() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric only records the intent this starts and does not launch VPNActivity, so the
        // next step builds it by hand.
        home.get().findViewById(R.id.settinsBtn).performClick();
        assertEquals(VPNActivity.class.getName(), started(home));

        ActivityController<VPNActivity> vpn = Robolectric.buildActivity(VPNActivity.class).setup();
        assertTrue(vpn.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
        // After recreate the fragment manager restores the fragment by itself, so VPNActivity must
        // not add a second one; exactly one is expected.
        vpn.recreate();
        assertEquals(1, vpn.get().getSupportFragmentManager().getFragments().size());
        vpn.get().findViewById(R.id.homeBtnn).performClick();
        assertEquals(MainActivity.class.getName(), started(vpn));
        // Back, like the home button, is expected to start MainActivity.
        vpn.get().onBackPressed();
        assertEquals(MainActivity.class.getName(), started(vpn));
    }

    @Test
    public void switchConnectsAndDisconnectsAfterConfirmation() {
        VPNActivity activity = Robolectric.setupActivity(VPNActivity.class);
        Switch vpnSwitch = activity.findViewById(R.id.vpnswitch);
        TextView status = activity.findViewById(R.id.connectionStatus);
        assertEquals("VPN is off", status.getText().toString());

        // Connecting is synchronous here, so the status and the text change within the click.
        vpnSwitch.performClick();
        assertEquals("CONNECTED", OpenVPNService.getStatus());
        assertEquals("VPN is on", status.getText().toString());

        vpnSwitch.performClick();
        // Turning the switch off does not disconnect; it opens the confirmation dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to disconnect the VPN?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No keeps the VPN connected, and after idling, the dismiss listener has put the switch
        // back on.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("CONNECTED", OpenVPNService.getStatus());
        assertTrue(vpnSwitch.isChecked());

        vpnSwitch.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dismiss listener run, so the switch and the text follow the stopped VPN.
        ShadowLooper.idleMainLooper();
        assertEquals("DISCONNECTED", OpenVPNService.getStatus());
        assertFalse(vpnSwitch.isChecked());
        assertEquals("VPN is off", status.getText().toString());
    }

    @Test
    public void pausedFiveMinutesWithVpnOnDisconnects() {
        OpenVPNService.connect();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Drops the report service started by setup, so the next started service is the one the
        // pause caused.
        shadowOf(home.get()).clearStartedServices();
        home.pause();
        idleFiveMinutes();

        Intent intent = shadowOf(home.get()).getNextStartedService();
        assertEquals(BackgroundServiceUse.class.getName(), intent.getComponent().getClassName());
        // Runs that service with the recorded intent; its start is expected to disconnect the VPN.
        Robolectric.buildService(BackgroundServiceUse.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("DISCONNECTED", OpenVPNService.getStatus());
    }

    @Test
    public void resumeOrLeavingThroughTheAppKeepsVpn() {
        OpenVPNService.connect();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(home.get()).clearStartedServices();
        // Marks BackgroundServiceUse as running so that resume has something to stop.
        setRunningService(BackgroundServiceUse.class);
        // pause schedules the delayed start and resume must cancel it, which the next two checks
        // confirm.
        home.pause().resume();
        idleFiveMinutes();
        assertNull(shadowOf(home.get()).getNextStartedService());
        assertEquals(BackgroundServiceUse.class.getName(),
                shadowOf(home.get()).getNextStoppedService().getComponent().getClassName());

        // Going from the home screen to the VPN screen and back through the buttons: each pause
        // happens while leaving for the other screen, so neither one schedules the disconnect.
        home.get().findViewById(R.id.settinsBtn).performClick();
        home.pause();
        ActivityController<VPNActivity> vpn = Robolectric.buildActivity(VPNActivity.class).setup();
        vpn.get().findViewById(R.id.homeBtnn).performClick();
        vpn.pause();
        idleFiveMinutes();
        assertNull(shadowOf(home.get()).getNextStartedService());
        assertNull(shadowOf(vpn.get()).getNextStartedService());
    }

    @Test
    public void destroyingHomeStopsReportsOnlyWithoutVpn() {
        // Marks BackgroundService as running so that a stop request, if one is made, is recorded
        // against it.
        setRunningService(BackgroundService.class);
        OpenVPNService.connect();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.pause().stop().destroy();
        // With the VPN on, destroying the home screen leaves the reporting service running.
        assertNull(shadowOf(home.get()).getNextStoppedService());

        OpenVPNThread.stop();
        // With the VPN now off, destroying a new home screen must stop BackgroundService.
        home = Robolectric.buildActivity(MainActivity.class).setup();
        home.pause().stop().destroy();
        assertEquals(BackgroundService.class.getName(),
                shadowOf(home.get()).getNextStoppedService().getComponent().getClassName());
    }
}
