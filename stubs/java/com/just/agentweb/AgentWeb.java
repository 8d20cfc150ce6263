// Stand-in for the AgentWeb library (com.just.agentweb): a small replacement over Android's
// WebView with the members the app calls. It adds a WebView to the given parent and loads pages
// in it.
package com.just.agentweb;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AgentWeb {
    private final WebView webView;

    private AgentWeb(WebView webView) {
        this.webView = webView;
    }

    public static AgentBuilder with(Activity activity) {
        return new AgentBuilder(activity);
    }

    public static class AgentBuilder {
        private final Activity activity;

        AgentBuilder(Activity activity) {
            this.activity = activity;
        }

        public IndicatorBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams params) {
            return new IndicatorBuilder(activity, parent, params);
        }
    }

    public static class IndicatorBuilder {
        private final CommonBuilder builder;

        IndicatorBuilder(Activity activity, ViewGroup parent, ViewGroup.LayoutParams params) {
            builder = new CommonBuilder(activity, parent, params);
        }

        /** The stand-in shows no progress bar: the page shows as it loads. */
        public CommonBuilder useDefaultIndicator() {
            return builder;
        }
    }

    public static class CommonBuilder {
        private final Activity activity;
        private final ViewGroup parent;
        private final ViewGroup.LayoutParams params;

        CommonBuilder(Activity activity, ViewGroup parent, ViewGroup.LayoutParams params) {
            this.activity = activity;
            this.parent = parent;
            this.params = params;
        }

        public PreAgentWeb createAgentWeb() {
            WebView webView = new WebView(activity);
            // Links open inside this view rather than in a browser.
            webView.setWebViewClient(new WebViewClient());
            return new PreAgentWeb(new AgentWeb(webView), parent, params);
        }
    }

    public static class PreAgentWeb {
        private final AgentWeb agentWeb;
        private final ViewGroup parent;
        private final ViewGroup.LayoutParams params;

        PreAgentWeb(AgentWeb agentWeb, ViewGroup parent, ViewGroup.LayoutParams params) {
            this.agentWeb = agentWeb;
            this.parent = parent;
            this.params = params;
        }

        /** Puts the web view into its parent. */
        public PreAgentWeb ready() {
            parent.addView(agentWeb.webView, params);
            return this;
        }

        public AgentWeb go(String url) {
            agentWeb.webView.loadUrl(url);
            return agentWeb;
        }
    }
}
