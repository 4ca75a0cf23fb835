/*
 * Robolectric tests of BackgroundService, the device reporter. Each test starts Backend, starts
 * the service with the extras the home screen sends, and reads the reports Backend received. The
 * service's timer runs on the main looper, so the tests advance Robolectric's paused clock instead
 * of waiting, and they read the next scheduled task time to see whether a repeat is pending.
 * @After stops the VPN because its state is process-wide, reached through static calls.
 */
package com.draretix.weblive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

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
import org.robolectric.shadows.ShadowLog;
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
        // takeReport waits up to ten seconds and gives null on time-out, so a missing report fails
        // here with a NullPointerException rather than a failed assertion.
        HttpUrl report = backend.takeReport();
        assertEquals("device-1", report.queryParameter("deviceID"));
        assertEquals(mode, report.queryParameter("mode"));
        // Form fields arrive as text, so the int values compare as strings: in these tests mode is
        // 3 while the VPN is off and 4 while it is on.
        assertEquals("1", report.queryParameter("type"));
    }

    private static ServiceController<BackgroundService> startAsTheHomeScreenDoes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundService.class)
                .putExtra("mode", 1).putExtra("androidID", "device-1");
        // Flags 0 and start id 1 give a plain first start.
        return Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void reportsAtStartAndEveryFifteenMinutesUntilDestroyed() throws Exception {
        backend.start();
        ServiceController<BackgroundService> service = startAsTheHomeScreenDoes();
        // Runs the tasks already due, among them handling the report sent at start, without moving
        // the clock.
        ShadowLooper.idleMainLooper();
        assertReport("3");

        OpenVPNService.connect();
        // The VPN is turned on before the fifteen minutes pass, so the repeat report must carry
        // mode 4; the mode is read at each report, not once at start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertReport("4");

        service.destroy();
        // Zero means nothing is left queued on the main looper, so destroying the service
        // cancelled the repeat.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void secondStartRestartsTheOneReportChain() throws Exception {
        backend.start();
        ServiceController<BackgroundService> service = startAsTheHomeScreenDoes();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        service.startCommand(0, 2);
        // Waits until two entries are logged under the tag App, one for each start.
        MainActivityTest.waitFor(() -> ShadowLog.getLogsForTag("App").size() == 2);

        // If the first chain survived, its next run would be due ten minutes from now (fifteen
        // minus the five idled); only the restarted chain gives a full fifteen.
        assertEquals(Duration.ofMillis(SystemClock.uptimeMillis()).plusMinutes(15),
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void stickyRestartWithoutIntentStillReports() throws Exception {
        backend.start();
        // Calls onStartCommand directly with a null intent, as Android does when it restarts a
        // sticky service, so the androidID and mode extras are absent and a report must still go
        // out.
        Robolectric.buildService(BackgroundService.class).create().get()
                .onStartCommand(null, Service.START_FLAG_RETRY, 1);
        ShadowLooper.idleMainLooper();

        assertEquals("3", backend.takeReport().queryParameter("mode"));
    }
}
