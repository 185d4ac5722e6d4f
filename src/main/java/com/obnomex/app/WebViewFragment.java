/*
 * Opens a single page in a WebView under a toolbar, with the URL and title taken from the fragment
 * arguments in onCreate. Back presses go through the page history first and then pop this fragment
 * off the back stack. The toolbar's navigation button removes the fragment through the main
 * activity. Saved WebView state is restored when the view is recreated.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.aposta.livesport.R;

public class WebViewFragment extends BaseFragment implements View.OnClickListener {

    private Toolbar toolbar;

    private WebView webView;

    private TextView pageTitleView;

    private String url;

    private String title;

    @Override
    public boolean handleBackPress() {
        // Back handling has three steps: go back in the page history, otherwise pop the fragment
        // back stack, and return false only when no activity is attached.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        toolbar = rootView.findViewById(R.id.web_view_toolbar);
        toolbar.setNavigationOnClickListener(this);

        webView = rootView.findViewById(R.id.web_view);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Null progress bar and scroll view, since this layout gives the client neither.
        ExternalLinkWebViewClient externalLinkWebViewClient = new ExternalLinkWebViewClient(null, null, false);
        webView.setWebViewClient(externalLinkWebViewClient);

        // Restoring saved state keeps the user's page history instead of reloading the starting
        // URL.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(url);
        }

        pageTitleView = rootView.findViewById(R.id.page_title);
        pageTitleView.setText(title);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            url = getArguments().getString("webViewUrl");
            title = getArguments().getString("webViewTitle");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        webView.saveState(outState);
    }

    @Override
    public void onClick(View v) {
        if (getActivity() != null) {
            // The toolbar button skips the page history and goes straight to popFragment, unlike a
            // back press, which goes back through the history first.
            getMainActivity().popFragment();
        }
    }
}
