/*
 * WebViewClient that keeps navigation to a few listed hosts inside the WebView and hands links to
 * other hosts to an external app through ACTION_VIEW, while driving an optional progress bar and
 * scroll view. Both shouldOverrideUrlLoading overloads share shouldOpenExternally, so old and new
 * platform callbacks decide the same way. With internalLinksOnly set, every link stays inside.
 */
package com.obnomex.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.widget.NestedScrollView;

public class ExternalLinkWebViewClient extends WebViewClient {

    private ProgressBar progressBar;
    private NestedScrollView scrollView;
    private boolean internalLinksOnly;

    public ExternalLinkWebViewClient(ProgressBar progressBar, NestedScrollView scrollView, boolean internalLinksOnly) {
        this.progressBar = progressBar;
        this.scrollView = scrollView;
        this.internalLinksOnly = internalLinksOnly;
    }

    /**
     * Starts from the progress bar's context when there is one. Otherwise it uses the application
     * context, which needs FLAG_ACTIVITY_NEW_TASK because it is not an activity. A missing handler
     * app throws, and that exception is caught and printed.
     */
    private void openExternalUrl(String url) {
        try {
            if (progressBar != null) {
                progressBar.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hosts are matched by substring, so a subdomain such as "m.tipster.example" stays inside, and
     * a URL without a host, such as mailto:, never goes out.
     */
    private boolean shouldOpenExternally(Uri uri) {
        if (internalLinksOnly) return false;
        String host = uri.getHost();
        if (host == null) return false;
        return !host.contains("scoreboard.example")
                && !host.contains("ios.scoreboard.example")
                && !host.contains("tipster.example");
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        // Forces a relayout once new content is visible, so the surrounding layout re-measures the
        // WebView.
        view.requestLayout();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (scrollView != null) {
            // Each new page starts at the top of the enclosing scroll view.
            scrollView.smoothScrollTo(0, 0);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (shouldOpenExternally(request.getUrl())) {
            openExternalUrl(request.getUrl().toString());
            // Returning true stops the WebView from loading the URL itself.
            return true;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Internal links show the progress bar at once and fall through to the default decision,
        // which loads them in the WebView.
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (shouldOpenExternally(Uri.parse(url))) {
            openExternalUrl(url);
            return true;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
