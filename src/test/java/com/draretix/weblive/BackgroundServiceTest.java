package com.draretix.weblive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;

import example.backend.Backend;

import java.time.Duration;

import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    private final Backend backend = new Backend();

    @After
    public void stop() throws Exception {
        OpenVPNThread.stop();
        backend.shutdown();
    }

    private void assertReport(String mode) throws InterruptedException {
        HttpUrl report = backend.takeReport();
        assertEquals("device-1", report.queryParameter("deviceID"));
        assertEquals(mode, report.queryParameter("mode"));
        assertEquals("1", report.queryParameter("type"));
    }

    @Test
    public void reportsAtStartAndEveryFifteenMinutesUntilDestroyed() throws Exception {
        backend.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundService.class)
                .putExtra("mode", 1).putExtra("androidID", "device-1");
        ServiceController<BackgroundService> service =
                Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertReport("3");

        OpenVPNService.connect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertReport("4");

        service.destroy();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
