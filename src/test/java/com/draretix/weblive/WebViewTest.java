/*
 * Checks that both web screens load the url extra into the WebView with id webView and install a
 * WebViewClient; running AgentWebView through the same assertShowsPage also proves that its layout
 * holds that WebView.
 */
package com.draretix.weblive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.draretix.weblive.view.AgentWebView;
import com.draretix.weblive.view.LiveWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The web views, opened with the extra "url" as ButtonsAdapter opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    private void assertShowsPage(Class<? extends Activity> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("url", "https://live.example/stream");
        WebView webView = Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.webView);

        // Robolectric's WebView shadow fetches nothing; it records the last URL passed to loadUrl,
        // and that is what is compared.
        assertEquals("https://live.example/stream", shadowOf(webView).getLastLoadedUrl());
        // A non-null client is what keeps clicked links inside the WebView.
        assertNotNull(shadowOf(webView).getWebViewClient());
    }

    @Test
    public void liveWebViewShowsThePage() {
        assertShowsPage(LiveWebView.class);
    }

    @Test
    public void agentWebViewShowsThePage() {
        assertShowsPage(AgentWebView.class);
    }
}
