/*
 * Shows a leagues page in a WebView under a section title, loading the address from the
 * tabFragmentUrl argument. Nothing navigates inside the WebView: LeaguesWebViewClient cancels
 * every link load and hands the address to a LeagueLinkListener. The listener is copied into the
 * client only in onCreateView, so setListener must be called before the view is created; a later
 * call does not reach the current client. Back presses are never consumed here.
 */
package com.obnomex.app;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;

import de.aposta.livesport.R;

public class LeaguesFragment extends BaseFragment {

    private WebView webView;

    private TextView sectionName;
    private String url;

    private LeagueLinkListener listener;

    /**
     * Always returns false, so the host handles the back press itself.
     */
    @Override
    public boolean handleBackPress() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_leagues, container, false);

        sectionName = rootView.findViewById(R.id.section_name);
        sectionName.setText(getString(R.string.menu_leagues));

        webView = rootView.findViewById(R.id.leagues_web_view);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.loadUrl(url);

        LeaguesWebViewClient leaguesWebViewClient = new LeaguesWebViewClient();
        leaguesWebViewClient.setListener(listener);
        webView.setWebViewClient(leaguesWebViewClient);

        return rootView;
    }

    public void setListener(LeagueLinkListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            url = getArguments().getString("tabFragmentUrl");
        }
    }

    /**
     * Treats every navigation request as a link tap: the address goes to the listener if one is
     * set, and loading is cancelled either way, so the page itself never changes after the first
     * load.
     */
    public static class LeaguesWebViewClient extends WebViewClient {

        private LeagueLinkListener listener;

        public void setListener(LeagueLinkListener listener) {
            this.listener = listener;
        }

        /**
         * Behaves like the String overload below, reading the address from the request object.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (listener != null) {
                listener.onLinkClicked(request.getUrl().toString());
            }
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (listener != null) {
                listener.onLinkClicked(url);
            }
            // The listener handles the link; return true to cancel loading it here
            return true;
        }
    }

    /**
     * Receives the full address of each link tapped in the leagues page.
     */
    public interface LeagueLinkListener {
        void onLinkClicked(String url);
    }
}
