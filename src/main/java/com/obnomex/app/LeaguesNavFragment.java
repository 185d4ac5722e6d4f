/*
 * Shows a page in a WebView under a toolbar, built through newInstance, which stores the address
 * as the tabFragmentUrl argument. History saving, progress display and link handling follow the
 * article screen, except that ExternalLinkWebViewClient gets the surrounding NestedScrollView and
 * false for its flag. The toolbar's navigation icon behaves like the back key. loadUrl lets the
 * host switch pages once the view exists.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import de.aposta.livesport.R;

public class LeaguesNavFragment extends BaseFragment implements View.OnClickListener {

    private WebView webView;
    private ProgressBar progressBar;
    private NestedScrollView scrollView;
    private String url;
    private Toolbar toolbar;

    /**
     * The address goes into the arguments bundle, which survives fragment recreation; onCreate
     * reads it back under the same key.
     */
    public static LeaguesNavFragment newInstance(String url) {
        final LeaguesNavFragment fragment = new LeaguesNavFragment();

        final Bundle args = new Bundle();
        args.putString("tabFragmentUrl", url);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * While the fragment is attached, every press is consumed: it goes back in web history if
     * possible, else pops the activity's fragment back stack.
     */
    @Override
    public boolean handleBackPress() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            }
        }
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_leagues_nav, container, false);

        toolbar = rootView.findViewById(R.id.leagues_nav_toolbar);
        // The fragment is itself the click listener, so the navigation icon ends up in
        // handleBackPress via onClick.
        toolbar.setNavigationOnClickListener(this);

        scrollView = rootView.findViewById(R.id.leagues_nav_nested_scroll);

        progressBar = rootView.findViewById(R.id.web_view_progress_bar);

        webView = rootView.findViewById(R.id.leagues_nav_web_view);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        ExternalLinkWebViewClient externalLinkWebViewClient = new ExternalLinkWebViewClient(progressBar, scrollView, false);
        webView.setWebViewClient(externalLinkWebViewClient);

        ProgressWebChromeClient chromeClient = new ProgressWebChromeClient();
        chromeClient.setProgressBar(progressBar);
        webView.setWebChromeClient(chromeClient);

        // On recreation, the saved history is restored instead of reloading the argument address.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(url);
        }

        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            url = getArguments().getString("tabFragmentUrl");
        }
    }

    /**
     * Does nothing before onCreateView has created the WebView, and the address is not stored, so
     * a call at that point is dropped.
     */
    public void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        webView.saveState(outState);
    }

    /**
     * The result of handleBackPress is ignored, since a toolbar click needs no consumed flag.
     */
    @Override
    public void onClick(View v) {
        handleBackPress();
    }
}
