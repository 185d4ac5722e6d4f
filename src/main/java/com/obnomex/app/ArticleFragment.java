/*
 * Shows one web page in a WebView with a progress bar, taking the address from the tabFragmentUrl
 * argument. onCreate reads the address before onCreateView sets up the WebView and loads it. After
 * recreation, the history saved by onSaveInstanceState is restored instead of loading the address
 * again. ExternalLinkWebViewClient and ProgressWebChromeClient both drive the same progress bar.
 * Back presses step through the page history first, and pop the fragment back stack once there is
 * none.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.aposta.livesport.R;

public class ArticleFragment extends BaseFragment {

    private WebView webView;
    private ProgressBar progressBar;
    private String url;

    /**
     * Returns true whenever the fragment is attached, because either the WebView went back one
     * page or the back stack was popped; it returns false only when there is no activity.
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
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_article, container, false);

        progressBar = rootView.findViewById(R.id.web_view_progress_bar);

        webView = rootView.findViewById(R.id.article_web_view);

        // Wide viewport together with overview mode zooms the page out to the screen width;
        // JavaScript and DOM storage let scripted pages run.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        ExternalLinkWebViewClient externalLinkWebViewClient = new ExternalLinkWebViewClient(progressBar, null, true);
        webView.setWebViewClient(externalLinkWebViewClient);

        ProgressWebChromeClient chromeClient = new ProgressWebChromeClient();
        chromeClient.setProgressBar(progressBar);
        webView.setWebChromeClient(chromeClient);

        // savedInstanceState is non-null only on recreation, and then the saved history is
        // reloaded; url is null if no arguments were given.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        webView.saveState(outState);
    }
}
