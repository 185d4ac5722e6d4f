/*
 * Drives the news section: the feed from the test server fills the list. A tap on a row opens
 * ArticleFragment with that item's link in the same container. Back first walks the WebView's
 * history and then returns to NewsFragment.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.aposta.livesport.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NewsTest extends AppTest {

    @Test
    public void newsListsTheFeedAndARowOpensItsArticleUntilBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View news = activity.findViewById(R.id.second_section_container);
        RecyclerView list = news.findViewById(R.id.section_content_recycler_view);
        // At least two rows bound, enough for the big and small layout checks.
        idleUntil(() -> list.getChildCount() >= 2);
        assertEquals(View.GONE, news.findViewById(R.id.section_progress_bar).getVisibility());
        assertEquals(3, list.getAdapter().getItemCount());
        View big = list.getChildAt(0);
        View small = list.getChildAt(1);
        // The view type is the row's layout id: the first item uses the big layout, the next one
        // the small layout.
        assertEquals(R.layout.item_news_big, list.getChildViewHolder(big).getItemViewType());
        assertEquals(R.layout.item_news_small, list.getChildViewHolder(small).getItemViewType());
        assertEquals("Später Treffer entscheidet das Topspiel", text(big, R.id.article_title));
        assertEquals("Ein Kopfball in der Nachspielzeit bringt den Sieg.", text(big, R.id.article_description));
        assertEquals("Stammtorhüter fällt drei Wochen aus", text(small, R.id.article_title));
        assertEquals("Der Keeper hat sich im Training am Knie verletzt.", text(small, R.id.article_description));

        // The second row's link, not the first's, must load.
        small.performClick();
        idleUntil(() -> top(activity, R.id.second_section_container) instanceof ArticleFragment);
        Fragment article = top(activity, R.id.second_section_container);
        ShadowWebView web = web(article, R.id.article_web_view);
        assertEquals("https://www.ligainsider.de/news/torhueter/", web.getLastLoadedUrl());

        // With history, back is spent on one goBack and the article stays.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        activity.onBackPressed();
        // Without history, back pops the article off the back stack and the list shows again.
        idleUntil(() -> top(activity, R.id.second_section_container) instanceof NewsFragment);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(list.isShown());
    }
}
