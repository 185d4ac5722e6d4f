/*
 * Shows news in a RecyclerView, with the first row in a large layout and the rest in a small one.
 * onCreateView starts a background thread that posts cached items to the UI thread through
 * NewsResultRunnable, then downloads fresh items and posts them again, so the list can be filled
 * twice. Row taps send the article URL to a NewsClickListener. The adapter copies the listener
 * when the view is created, so setListener must be called before onCreateView.
 */
package com.obnomex.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obnomex.app.model.NewsItem;

import de.aposta.livesport.R;

import java.util.List;

public class NewsFragment extends BaseFragment {

    public static final String TAG = NewsFragment.class.getSimpleName();

    /**
     * progressBar and adapter are package-private so that NewsResultRunnable can update them on
     * the UI thread.
     */
    ProgressBar progressBar;
    NewsAdapter adapter;
    private TextView sectionName;
    private RecyclerView recyclerView;
    private NewsClickListener listener;

    @Override
    public boolean handleBackPress() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        progressBar = rootView.findViewById(R.id.section_progress_bar);

        sectionName = rootView.findViewById(R.id.section_name);
        sectionName.setText(getString(R.string.menu_news));

        recyclerView = rootView.findViewById(R.id.section_content_recycler_view);

        adapter = new NewsAdapter(getContext(), listener);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Show cached news first, then fetch fresh news, on a separate thread. The application
        // context stays valid after the fragment leaves its activity.
        final Context context = getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The cached pass runs only if the file exists, so on a first start the progress
                // bar stays until the download finishes.
                if (NewsFeedLoader.getInstance().hasCache(context)) {
                    List<NewsItem> newsItems = NewsFeedLoader.getInstance().loadCachedNews(context);

                    // The activity is checked before each post because the fragment may have been
                    // detached while the thread blocked on I/O; in that case the result is
                    // dropped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new NewsResultRunnable(NewsFragment.this, newsItems));
                    }
                }

                // fetchNews may return null or an empty list, and either one is still posted,
                // replacing the cached rows with an empty list.
                List<NewsItem> newsItems = NewsFeedLoader.getInstance().fetchNews(context);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new NewsResultRunnable(NewsFragment.this, newsItems));
                }
            }
        }).start();

        return rootView;
    }

    public void setListener(NewsClickListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the layout resource ID itself as the view type, so onCreateViewHolder inflates viewType
     * directly.
     */
    static class NewsAdapter extends RecyclerView.Adapter {
        private NewsClickListener listener;
        private List<NewsItem> items;
        private LayoutInflater inflater;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NewsViewHolder(inflater.inflate(viewType, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            final NewsViewHolder newsViewHolder = (NewsViewHolder) holder;

            // While items is null, getItemCount reports 0, so binding only happens after setItems.
            if (items != null) {
                newsViewHolder.bind(listener, items.get(position));
            }
        }

        public NewsAdapter(Context context, NewsClickListener listener) {
            super();
            this.listener = listener;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        public void setItems(List<NewsItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 gets the big layout: with 5 items, row 0 is big and rows 1 to 4 are
            // small.
            return position == 0 ? R.layout.item_news_big : R.layout.item_news_small;
        }

        /**
         * Keeps the bound article so that a tap anywhere on the row reports that article's URL.
         */
        private static class NewsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private ImageView image;
            private TextView title;
            private TextView description;
            private TextView source;
            private NewsClickListener listener;
            private NewsItem article;

            public NewsViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);

                image = itemView.findViewById(R.id.article_image);
                title = itemView.findViewById(R.id.article_title);
                description = itemView.findViewById(R.id.article_description);
                source = itemView.findViewById(R.id.article_source);
            }

            public void bind(NewsClickListener listener, NewsItem article) {
                this.listener = listener;
                this.article = article;

                // Glide ties the request to the ImageView, so binding a recycled row replaces that
                // view's earlier load.
                Glide.with(image).load(this.article.getImageUrl()).into(image);
                title.setText(this.article.getTitle());
                description.setText(this.article.getDescription());
                // source is null when the inflated layout has no article_source view, and empty
                // sources leave the text untouched.
                if (source != null && !this.article.getSource().isEmpty()) {
                    source.setText(this.article.getSource());
                }
            }

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNewsClicked(article.getUrl());
                }
            }
        }
    }

    /**
     * Receives the link of a tapped article.
     */
    public interface NewsClickListener {
       void onNewsClicked(String url);
    }

}
