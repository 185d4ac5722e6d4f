/*
 * Mirrors a WebView's loading progress, from 0 to 100, onto a progress bar supplied through
 * setProgressBar; until one is set, updates are ignored.
 */
package com.obnomex.app;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class ProgressWebChromeClient extends WebChromeClient {

    private ProgressBar progressBar;

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);

        if (progressBar != null) {
            progressBar.setProgress(newProgress);

        }
    }
}
