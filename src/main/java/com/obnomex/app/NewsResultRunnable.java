/*
 * Applies one result from NewsFragment's loader thread on the UI thread: it sets the items, where
 * null shows an empty list, and hides the progress bar.
 */
package com.obnomex.app;

import android.view.View;

import com.obnomex.app.model.NewsItem;

import java.util.List;

class NewsResultRunnable implements Runnable {
    final NewsFragment fragment;
    final List<NewsItem> items;

    NewsResultRunnable(NewsFragment newsFragment, List<NewsItem> newsItems) {
        fragment = newsFragment;
        items = newsItems;
    }

    @Override
    public void run() {
        fragment.adapter.setItems(items);
        fragment.progressBar.setVisibility(View.GONE);
    }
}
