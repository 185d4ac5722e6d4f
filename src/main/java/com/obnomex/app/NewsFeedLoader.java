/*
 * Downloads an RSS feed, keeps the raw XML in one file in the app cache directory, and parses it
 * into NewsItem objects with a pull parser. fetchNews writes a fresh copy when a network is
 * reported and then parses that same cache file through loadCachedNews, so the online and offline
 * paths read identical data. writeCache, getCacheFile and hasCache all use the one fixed file
 * name. getInstance hands out a shared loader. Its methods block on file and network I/O, so they
 * must run off the main thread, as NewsFragment does.
 */
package com.obnomex.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Xml;

import com.obnomex.app.model.NewsItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewsFeedLoader {

    /**
     * With a null namespace, each require call checks only the event type and tag name.
     */
    private static final String XML_NAMESPACE = null;

    /**
     * Expects the parser on the rss start tag and returns the items of the first channel element,
     * skipping every other element; it returns null if rss closes without a channel. Each nested
     * loop ends at the END_TAG of the element it opened, because every branch consumes its child
     * element fully before next() is called again.
     */
    private List<NewsItem> parseItems(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, XML_NAMESPACE, "rss");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals("channel")) {

                List<NewsItem> newsItems = new ArrayList<>();

                parser.require(XmlPullParser.START_TAG, XML_NAMESPACE, "channel");

                while (parser.next() != XmlPullParser.END_TAG) {

                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    name = parser.getName();

                    if (name.equals("item")) {

                        // A missing child element leaves its field as an empty string rather than
                        // null.
                        String itemTitle = "";
                        String itemLink = "";
                        String itemDescription = "";
                        String itemThumb = "";

                        parser.require(XmlPullParser.START_TAG, XML_NAMESPACE, "item");

                        while (parser.next() != XmlPullParser.END_TAG) {

                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }

                            name = parser.getName();

                            if (name.equals("title")) {
                                parser.require(XmlPullParser.START_TAG, XML_NAMESPACE, "title");
                                itemTitle = readText(parser);
                                parser.require(XmlPullParser.END_TAG, XML_NAMESPACE, "title");
                                itemTitle = itemTitle.trim();
                            } else if (name.equals("link")) {
                                parser.require(XmlPullParser.START_TAG, XML_NAMESPACE, "link");
                                itemLink = readText(parser);
                                parser.require(XmlPullParser.END_TAG, XML_NAMESPACE, "link");
                                itemLink = itemLink.trim();
                            } else if (name.equals("description")) {
                                parser.require(XmlPullParser.START_TAG, XML_NAMESPACE, "description");
                                itemDescription = readText(parser);
                                if (itemDescription != null) {
                                    // Removes anything shaped like a tag, matching lazily up to
                                    // the first '>': for example '<p>Goal <b>now</b></p>' becomes
                                    // 'Goal now'. A tag split across lines stays, because . does
                                    // not match line breaks.
                                    itemDescription = itemDescription.replaceAll("\\<.*?>", "");
                                }
                                parser.require(XmlPullParser.END_TAG, XML_NAMESPACE, "description");
                                itemDescription = itemDescription.trim();
                            } else if (name.equals("media:content")) {
                                parser.require(XmlPullParser.START_TAG, XML_NAMESPACE, "media:content");
                                // The thumbnail is the url attribute, or an empty string if it is
                                // missing; nextTag assumes the element has no children and moves
                                // to its end tag, so the item loop's next() resumes after it.
                                itemThumb = parser.getAttributeValue(null, "url");
                                parser.nextTag();
                                itemThumb = itemThumb == null ? "" : itemThumb.trim();
                            } else {
                                // Any other child element is skipped whole, nested tags included.
                                skipElement(parser);
                            }
                        }

                        newsItems.add(new NewsItem(itemTitle, itemLink, itemDescription, itemThumb));

                    } else {
                        skipElement(parser);
                    }
                }

                return newsItems;

            } else {
                skipElement(parser);
            }
        }

        return null;
    }

    /**
     * Returns an empty list when the file is missing, unreadable or malformed, because every
     * exception is printed and swallowed; it passes on parseItems' null when there is no channel.
     * The stream is closed in finally even when parsing throws.
     */
    public List<NewsItem> loadCachedNews(Context context) {
        try {
            InputStream in = new FileInputStream(getCacheFile(context));

            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, prefixed tags keep their literal names such as
                // media:content, which parseItems compares against.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser work it out from the XML declaration or the
                // bytes.
                parser.setInput(in, null);
                // Moves past the declaration and whitespace to the root start tag, which
                // parseItems requires to be rss.
                parser.nextTag();
                return parseItems(parser);

            } finally {
                in.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Returns null if opening the connection or its stream throws. Read errors inside writeCache
     * are swallowed, so the previous cache is parsed instead. With no network it returns the
     * existing cache, or an empty list if none exists. Connectivity is queried through
     * App.getInstance(); the context argument only locates the cache file.
     */
    public List<NewsItem> fetchNews(Context context) {
        boolean isConnection = false;

        HttpURLConnection urlConnection = null;

        try {
            ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // Any non-null active network counts as a connection, and a failed lookup counts as
            // none.
            if (networkInfo != null) {
                isConnection = true;
            }
        } catch (Exception ex) {
            isConnection =  false;
        }

        try {

            if (isConnection) {
                URL url = new URL("https://www.ligainsider.de/public/scripts/rss_socialmedia.php");
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = urlConnection.getInputStream();
                // A complete response replaces the cache file before any parsing happens.
                writeCache(context, in);
            }

            return loadCachedNews(context);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;
    }

    private static NewsFeedLoader instance;

    /**
     * Creates the shared loader on the first call and returns that same object afterwards.
     */
    public static NewsFeedLoader getInstance() {

        if (instance == null) {
            instance = new NewsFeedLoader();
        }

        return instance;
    }

    /**
     * Copies in 4096-byte chunks into a temporary file, which replaces the cache only once the
     * whole response is read, so a failed read keeps the old cache. Errors are logged and
     * swallowed.
     */
    private void writeCache(Context context, InputStream in) {
        try {
            File cacheFile = getCacheFile(context);
            // The partial file sits beside the cache file, so the rename stays inside the cache
            // directory.
            File partFile = new File(cacheFile.getPath() + ".part");
            try (OutputStream out = new FileOutputStream(partFile)) {
                byte[] buf = new byte[4096];

                int len;
                while((len = in.read(buf)) != -1){
                    out.write(buf, 0, len);
                }
                out.flush();
            }
            partFile.renameTo(cacheFile);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the element's text and leaves the parser on its end tag. For an empty element,
     * next() already lands on the end tag, so "" is returned and the position is the same.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Consumes from the current start tag through its matching end tag by counting depth. For
     * <a><b/></a>: start b makes 2, end b makes 1, end a makes 0, and the parser stops on a's end
     * tag, where the caller's next() resumes. It throws IllegalStateException if it is not called
     * on a start tag.
     */
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * The file lives in the app cache directory, which the system may clear, so hasCache can turn
     * false between runs.
     */
    private File getCacheFile(Context context) {
        return new File(context.getCacheDir(), "newsXmlCache");
    }

    /**
     * This only checks that the file exists, so an empty or malformed file still counts and
     * loadCachedNews then yields an empty list.
     */
    public boolean hasCache(Context context) {
        File file = getCacheFile(context);

        return file.exists();
    }
}
