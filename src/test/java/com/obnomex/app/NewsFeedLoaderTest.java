/*
 * Tests NewsFeedLoader's RSS parsing from its cache file and its choice between network and cache.
 * cache writes XML straight into the file loadCachedNews reads. fetchNews uses that cache while
 * the shadowed connectivity reports no network; otherwise it downloads from the test server and
 * replaces the cache only when the download completes.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnomex.app.model.NewsItem;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedLoaderTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NewsFeedLoader loader = NewsFeedLoader.getInstance();

    private void cache(String xml) throws Exception {
        Files.writeString(new File(context.getCacheDir(), "newsXmlCache").toPath(), xml);
    }

    @Test
    public void onlyTheFirstChannelsItemsAreReadWithTagsStrippedAndUnknownElementsSkipped() throws Exception {
        // Only the first channel's two items count. The element nested in guid does not disturb
        // parsing, text and the media:content url are trimmed, and the HTML that description
        // carries escaped is stripped of its tags.
        cache("<rss><channel><title>Feed</title><image><url>https://x/logo.png</url></image>"
                + "<item><title> A </title><guid><a>b</a></guid><link> https://x/a </link>"
                + "<description>&lt;p&gt;Hi &lt;b&gt;there&lt;/b&gt;&lt;/p&gt; </description>"
                + "<media:content url=\" https://x/a.jpg \" /></item>"
                + "<item><category>none of ours</category></item></channel>"
                + "<channel><item><title>B</title></item></channel></rss>");
        List<NewsItem> items = loader.loadCachedNews(context);
        assertEquals(2, items.size());
        NewsItem first = items.get(0);
        assertEquals("A", first.getTitle());
        assertEquals("https://x/a", first.getUrl());
        assertEquals("Hi there", first.getDescription());
        assertEquals("https://x/a.jpg", first.getImageUrl());
        NewsItem empty = items.get(1);
        // The concatenation gives "" only if all four are empty, since a null would add the text
        // null.
        assertEquals("", empty.getTitle() + empty.getUrl() + empty.getDescription() + empty.getImageUrl());
    }

    @Test
    public void aMissingOrMalformedCacheGivesAnEmptyList() throws Exception {
        assertFalse(loader.hasCache(context));
        assertTrue(loader.loadCachedNews(context).isEmpty());
        // The unclosed title makes the XML malformed, and an empty list comes back rather than the
        // items before the error.
        cache("<rss><channel><item><title>A</item></channel></rss>");
        assertTrue(loader.loadCachedNews(context).isEmpty());
    }

    @Test
    public void onlineTheFeedReplacesTheCacheAndOfflineTheCacheIsParsed() throws Exception {
        cache("<rss><channel><item><title>Old</title></item></channel></rss>");
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so connectivity can be restored; a null active network is what the loader takes as
        // offline.
        NetworkInfo active = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        List<NewsItem> cached = loader.fetchNews(context);
        assertEquals(1, cached.size());
        assertEquals("Old", cached.get(0).getTitle());

        shadowOf(connectivity).setActiveNetworkInfo(active);
        List<NewsItem> fetched = loader.fetchNews(context);
        // Three items from the test server's feed, which then also fill the cache.
        assertEquals(3, fetched.size());
        assertEquals("Später Treffer entscheidet das Topspiel", fetched.get(0).getTitle());
        assertEquals(3, loader.loadCachedNews(context).size());
    }

    @Test
    public void aDownloadThatBreaksOffKeepsTheOldCache() throws Exception {
        cache("<rss><channel><item><title>Old</title></item></channel></rss>");
        // The usual server stops, and a bare HTTPS server from StubServer takes its place for this
        // test.
        server.stop();
        HttpsServer feed = StubServer.https();
        // The feed's first chunk arrives, then the connection drops.
        feed.createContext("/", exchange -> {
            // A length of 0 sends the body chunked, so the client cannot know the body is cut
            // short until the connection ends.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<rss><channel><item><title>Ne".getBytes());
            exchange.getResponseBody().flush();
            // Throwing from the handler ends the exchange partway through the body.
            throw new IOException("connection lost");
        });
        feed.start();
        try {
            List<NewsItem> items = loader.fetchNews(context);
            assertEquals("Old", items.get(0).getTitle());
            // The cache still holds the old single item, not the truncated feed.
            assertEquals(1, loader.loadCachedNews(context).size());
        } finally {
            feed.stop(0);
        }
    }
}
