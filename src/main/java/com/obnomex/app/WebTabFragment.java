/*
 * Shows one tab's web page in a WebView inside a swipe-to-refresh layout and a nested scroll view.
 * onCreate reads the tab tag and URL from the arguments before onCreateView uses them for the
 * title and the first load. A recreated view restores the WebView's saved history instead of
 * loading the URL again. Both web clients get the same progress bar.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.aposta.livesport.R;

public class WebTabFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private WebView webView;

    private TextView titleView;

    private String tabTag;

    private String tabUrl;

    private ProgressBar progressBar;

    private SwipeRefreshLayout refreshLayout;

    private NestedScrollView scrollView;

    @Override
    public boolean handleBackPress() {
        // Steps back through the WebView's own history first and returns false only when there is
        // none left.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    @Override
    public void onRefresh() {
        if (isAdded() && webView != null) {
            webView.reload();
            // The spinner is hidden after a fixed 2000 ms, not when the page finishes loading.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed task can run after the fragment is detached, so it checks
                    // isAdded first and then does nothing.
                    if (isAdded() && refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }, 2000);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tab, container, false);
        titleView = rootView.findViewById(R.id.section_name);
        // The tag "Heute" is shown as the localized menu_today string; any other tag is shown as
        // it is, and a null tag gives an empty title.
        titleView.setText("Heute".equals(tabTag) ? getString(R.string.menu_today) : tabTag);

        progressBar = rootView.findViewById(R.id.web_view_progress_bar);
        refreshLayout = rootView.findViewById(R.id.swiperefresh_items);
        refreshLayout.setOnRefreshListener(this);
        scrollView = rootView.findViewById(R.id.tab_nested_scroll);

        webView = rootView.findViewById(R.id.tab_web_view);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // The client also gets the progress bar and scroll view, unlike the one in
        // WebViewFragment, which gets null for both.
        ExternalLinkWebViewClient externalLinkWebViewClient = new ExternalLinkWebViewClient(progressBar, scrollView, false);
        webView.setWebViewClient(externalLinkWebViewClient);

        ProgressWebChromeClient chromeClient = new ProgressWebChromeClient();
        chromeClient.setProgressBar(progressBar);

        webView.setWebChromeClient(chromeClient);

        // A saved bundle means the view is being recreated, so the saved history is restored and
        // tabUrl is not loaded.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(tabUrl);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            tabTag = getArguments().getString("tabFragmentTag");
            tabUrl = getArguments().getString("tabFragmentUrl");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView's back/forward list in the bundle that onCreateView later passes to
        // restoreState.
        webView.saveState(outState);
    }
}
