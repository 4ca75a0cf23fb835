/*
 * Robolectric tests of the home screen, MainActivity, and of what its buttons open. Each test runs
 * Backend for the app's own API and a MockWebServer for the sites and images, so a button's URL
 * list decides which probe passes. Network work runs off the main thread, so waitFor alternates
 * real sleeps with runs of the main looper until a condition holds. launchWithButtons and click
 * wrap the common path: serve a details JSON, wait for the adapter to fill, click a row, then take
 * the activity it started.
 */
package com.draretix.weblive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draretix.weblive.view.AgentWebView;
import com.draretix.weblive.view.LiveWebView;
import com.draretix.weblive.view.MainActivity;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;

import example.backend.Backend;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home screen as the manifest starts it, against the backend stand-in and a loopback server
 * for the websites and button images, where paths under /down/ answer 500.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Backend backend = new Backend();
    private final MockWebServer websites = new MockWebServer();

    @Before
    public void startServers() throws Exception {
        // Android creates the manifest's content providers, Picasso's among them, as the app
        // starts; Robolectric creates one when it is first asked for.
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.draretix.weblive.com.squareup.picasso").close();
        backend.start();
        websites.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Responses have no body; the tests check only status codes and which paths were
                // requested.
                return new MockResponse().setResponseCode(request.getPath().startsWith("/down/") ? 500 : 200);
            }
        });
        websites.start();
    }

    @After
    public void stopServers() throws Exception {
        // Turns off the process-wide VPN state that some tests switch on, so it does not carry
        // into the next test.
        OpenVPNThread.stop();
        backend.shutdown();
        websites.shutdown();
    }

    /**
     * Runs the main looper until the condition holds, while the app's background work goes on.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second wall-clock deadline; real time is used because the network work runs on other
        // threads and does not follow Robolectric's looper clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the callbacks that background threads posted to the main thread, such as
            // Retrofit's responses, and the short sleep lets those threads make progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private String url(String path) {
        return websites.url(path).toString();
    }

    private String button(int webViewType, int isActive, String image, String... weburls) {
        // Builds one RedirectUrl JSON object by concatenation with no escaping, so the arguments
        // must hold no quote characters; for button(0, 1, "/a.png", u) the image is the server's
        // /a.png and weburl is [u].
        return "{\"buttonBgimage\": \"" + url(image) + "\", \"webViewType\": " + webViewType
                + ", \"isActive\": " + isActive + ", \"weburl\": [\"" + String.join("\", \"", weburls) + "\"]}";
    }

    private MainActivity launchWithButtons(String... buttons) throws InterruptedException {
        // Version 13 is not newer than the app (14 is, see newerVersionOffersUpdate), so the
        // buttons are built instead of the update dialog.
        backend.setWebDetails("{\"version\": 13, \"redirectUrl\": [" + String.join(", ", buttons) + "]}");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // An item count above zero shows the fetched response has reached the adapter on the main
        // thread.
        waitFor(() -> activity.mAdapter.getItemCount() > 0);
        return activity;
    }

    private Intent click(MainActivity activity, int position) throws InterruptedException {
        // Scrolling first makes RecyclerView bind a holder for the position, since
        // findViewHolderForAdapterPosition can give null for rows not laid out; idling lets the
        // layout pass run.
        activity.mRecycleView.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        activity.mRecycleView.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click probes the button's URLs off the main thread, so the started activity appears
        // only later.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // peekNextStartedActivity leaves the intent queued and getNextStartedActivity removes it,
        // so a later click in the same test sees only its own intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void homeScreenShowsVersionAndStartsReports() {
        Application app = RuntimeEnvironment.getApplication();
        // ANDROID_ID is set before launch because the test expects it to be handed on to the
        // report service as androidID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Building from the manifest's launch intent runs MainActivity as the launcher would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // Backend has no details here and answers 404, so neither the text nor the service start
        // depends on the fetch.
        assertEquals("Sample is operated by Demo Holdings Ltd. (V 1.13)",
                ((TextView) activity.findViewById(R.id.versiontxt)).getText().toString());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
        // The default 0 passed here would show a missing extra, since the home screen is expected
        // to send mode 1.
        assertEquals(1, service.getIntExtra("mode", 0));
        assertEquals("device-1", service.getStringExtra("androidID"));
    }

    @Test
    public void newerVersionOffersUpdate() throws Exception {
        backend.setWebDetails("{\"version\": 14, \"updateUrl\": \"https://store.example/weblive\", \"redirectUrl\": ["
                + button(0, 1, "/a.png", url("/a/")) + "]}");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The dialog appears only after the details response has arrived on the main looper.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        assertEquals("Update Available",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // A newer version brings the dialog instead of buttons, even though the JSON lists one
        // active button.
        assertEquals(0, activity.mAdapter.getItemCount());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button is expected to open updateUrl as an ACTION_VIEW intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://store.example/weblive", intent.getDataString());
    }

    @Test
    public void updateWithoutUrlOnlyCloses() throws Exception {
        // An empty updateUrl with a newer version still brings the dialog.
        backend.setWebDetails("{\"version\": 14, \"updateUrl\": \"\"}");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // With an empty URL the positive button only closes the dialog and starts nothing.
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void activeEntriesBecomeButtonsWithTheirImages() throws Exception {
        MainActivity activity = launchWithButtons(button(0, 1, "/a.png", url("/a/")),
                button(0, 0, "/b.png", url("/b/")), button(0, 1, "/c.png", url("/c/")));

        // Three entries, one with isActive 0, give two buttons.
        assertEquals(2, activity.mAdapter.getItemCount());
        // Lets the image loads that binding started go out to the server.
        ShadowLooper.idleMainLooper();
        // A set is used because the two image requests may come in either order.
        assertEquals(Set.of("/a.png", "/c.png"), Set.of(websites.takeRequest(10, TimeUnit.SECONDS).getPath(),
                websites.takeRequest(10, TimeUnit.SECONDS).getPath()));
    }

    @Test
    public void failedFetchShowsNoButtons() throws Exception {
        // Backend has no details here, so the fetch gets 404.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View progressBar = activity.findViewById(R.id.progressBar2);
        // The progress bar turns INVISIBLE once the fetch has ended, whether or not it succeeded.
        waitFor(() -> progressBar.getVisibility() == View.INVISIBLE);
        // One more idle runs anything the failure handling posted before the checks for no buttons
        // and no dialog.
        ShadowLooper.idleMainLooper();

        assertEquals(0, activity.mAdapter.getItemCount());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void clickProbesPastFailingUrlIntoLiveWebView() throws Exception {
        // For the first button, /down/a/ answers 500; /noslash answers 200, yet the expected URL
        // is /a/, so the probe must pass over /noslash and take /a/. Both URLs of the second
        // button answer 500.
        MainActivity activity = launchWithButtons(
                button(0, 1, "/a.png", url("/down/a/"), url("/noslash"), url("/a/"), url("/b/")),
                button(0, 1, "/b.png", url("/down/b/"), url("/down/c/")));

        // Type 0 opens LiveWebView with the first URL that passes the probe, given in the url
        // extra.
        Intent intent = click(activity, 0);
        assertEquals(LiveWebView.class.getName(), intent.getComponent().getClassName());
        assertEquals(url("/a/"), intent.getStringExtra("url"));

        // With no URL answering, the check ends instead of starting over.
        View progressBar = activity.findViewById(R.id.progressBar2);
        activity.mRecycleView.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The progress bar hides when the probing has given up.
        waitFor(() -> progressBar.getVisibility() == View.INVISIBLE);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void otherWebViewTypes() throws Exception {
        MainActivity activity = launchWithButtons(button(1, 1, "/a.png", url("/down/a/"), url("/a/")),
                button(2, 1, "/b.png", url("/down/b/"), url("/b/")),
                button(3, 1, "/c.png", url("/down/c/"), url("/c/")));

        // Type 1 probes as type 0 does, but opens AgentWebView.
        Intent agent = click(activity, 0);
        assertEquals(AgentWebView.class.getName(), agent.getComponent().getClassName());
        assertEquals(url("/a/"), agent.getStringExtra("url"));
        // Type 2 takes its first URL as it is, without probing it.
        Intent unprobed = click(activity, 1);
        assertEquals(Intent.ACTION_VIEW, unprobed.getAction());
        assertEquals(url("/down/b/"), unprobed.getDataString());
        // Type 3 probes as type 0 does and opens the passing URL with ACTION_VIEW.
        Intent probed = click(activity, 2);
        assertEquals(Intent.ACTION_VIEW, probed.getAction());
        assertEquals(url("/c/"), probed.getDataString());
    }

    @Test
    public void leavingForAnOpenedSiteKeepsVpnWhilePaused() throws Exception {
        // With the VPN on, a paused home screen would normally start BackgroundServiceUse after
        // five minutes (see VpnTest).
        OpenVPNService.connect();
        MainActivity activity = launchWithButtons(button(2, 1, "/a.png", url("/a/")));
        click(activity, 0);
        // Drops the services that setup started, so only starts after the pause are checked.
        shadowOf(activity).clearStartedServices();
        activity.onPause();
        // Five minutes is the delay after which VpnTest sees BackgroundServiceUse started; leaving
        // for a site opened from a button must prevent that start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));

        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void internetStatusFollowsTheActiveNetwork() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Robolectric's default connectivity has an active connected network, so the status starts
        // true.
        assertTrue(activity.getInternetStatus());

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // A null active network is the no-connection case, which must give false rather than fail.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(activity.getInternetStatus());
    }
}
