/*
 * Reuses LiveWebView's onCreate whole and swaps only the layout, which must therefore also hold a
 * WebView with id webView.
 */
package com.draretix.weblive.view;

import com.draretix.weblive.R;

/**
 * Shows the page of the "url" extra as LiveWebView does, in the layout agent_web_view.
 */
public class AgentWebView extends LiveWebView {

    @Override
    protected int getLayout() {
        return R.layout.agent_web_view;
    }
}
