/*
 * Drives MainActivity's web-page screens: the leagues, today and menu pages, the rule for which
 * links leave the app, and the order in which back closes the drawer, a full-screen page and an
 * article. Pages open as fragments in a section container or in fullscreen_container, so the tests
 * wait with idleUntil for the fragment to change and read URLs from the shadowed WebViews. The
 * toolbar's navigation icon and the back key act alike: one goBack while the WebView has history,
 * otherwise the page closes.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.aposta.livesport.R;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PagesTest extends AppTest {

    @Test
    public void aTappedLeagueLinkOpensItsPageWhoseIconAndBackWalkHistoryThenClose() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.menu_leagues).performClick();
        ShadowWebView leagues = web(top(activity, R.id.third_section_container), R.id.leagues_web_view);
        assertEquals(activity.getString(R.string.url_leagues), leagues.getLastLoadedUrl());

        String link = "https://www.scoreboard.example/liga/1";
        // Returning true means the leagues WebView does not load the link itself; the app opens it
        // in a LeaguesNavFragment instead.
        assertTrue(leagues.getWebViewClient().shouldOverrideUrlLoading(null, link));
        idleUntil(() -> top(activity, R.id.third_section_container) instanceof LeaguesNavFragment);
        Fragment page = top(activity, R.id.third_section_container);
        ShadowWebView pageWeb = web(page, R.id.leagues_nav_web_view);
        assertEquals(link, pageWeb.getLastLoadedUrl());

        pageWeb.setCanGoBack(true);
        navigate(page, R.id.leagues_nav_toolbar);
        activity.onBackPressed();
        // One goBack comes from the navigation icon and one from back, both while history remains.
        assertEquals(2, pageWeb.getGoBackInvocations());
        pageWeb.setCanGoBack(false);
        navigate(page, R.id.leagues_nav_toolbar);
        idleUntil(() -> top(activity, R.id.third_section_container) instanceof LeaguesFragment);
        // Closing the page pops it from the back stack, leaving the stack empty.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void linksToUnlistedHostsOpenInAnotherAppAndOthersShowProgress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A horizontal bar is determinate, so getProgress below reports what the chrome client
        // sets.
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        WebViewClient client = new ExternalLinkWebViewClient(progress, null, false);
        progress.setVisibility(View.INVISIBLE);
        // An unlisted host is handed to another app through an ACTION_VIEW intent, without showing
        // the progress bar.
        assertTrue(client.shouldOverrideUrlLoading(null, "https://other.example/seite"));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://other.example/seite", external.getDataString());
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // A subdomain of a listed host stays in the WebView and shows the progress bar.
        assertFalse(client.shouldOverrideUrlLoading(null, "https://live.scoreboard.example/spiel"));
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(client.shouldOverrideUrlLoading(null, "https://www.tipster.example/tipp"));
        // A mailto: link is not handed to another app either.
        assertFalse(client.shouldOverrideUrlLoading(null, "mailto:redaktion@scoreboard.example"));
        // With true as the third argument, even an unlisted host stays in the WebView.
        assertFalse(new ExternalLinkWebViewClient(progress, null, true).shouldOverrideUrlLoading(null, "https://other.example/"));
        // None of the links since the first started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A finished page hides the bar again.
        client.onPageFinished(new WebView(activity), "https://www.tipster.example/tipp");
        assertEquals(View.INVISIBLE, progress.getVisibility());
        ProgressWebChromeClient chrome = new ProgressWebChromeClient();
        chrome.setProgressBar(progress);
        chrome.onProgressChanged(null, 40);
        assertEquals(40, progress.getProgress());
    }

    @Test
    public void todayLoadsItsPageAndAPullReloadsItWithTheSpinnerClearedAfterTwoSeconds() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The rate prompt's start check sleeps on SystemClock, which moves Robolectric's clock: let it pass first.
        idleUntil(() -> activity.getPreferences(0).getInt("rateDialogLaunchCounts", 0) == 1);
        activity.findViewById(R.id.menu_today).performClick();
        // Runs the fragment transaction that the click queued.
        shadowOf(Looper.getMainLooper()).idle();
        WebTabFragment today = (WebTabFragment) top(activity, R.id.fourth_section_container);
        assertEquals("Heute", text(today.getView(), R.id.section_name));
        ShadowWebView page = web(today, R.id.tab_web_view);
        assertEquals(activity.getString(R.string.url_today), page.getLastLoadedUrl());

        SwipeRefreshLayout refresh = today.getView().findViewById(R.id.swiperefresh_items);
        // Frames, where the spinner's endless animation runs, come only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        // A drag of 450 pixels at x 50: y runs 10, 160, 310, 460 over events 10 ms apart, enough
        // to start the pull refresh.
        long time = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, actions[i], 50, 10 + i * 150, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The spinner's animation ends in a frame that Robolectric does not draw: end it as that frame would.
        assertEquals(0, page.getReloadInvocations());
        // onAnimationEnd is not public, so reflection calls it on the ImageView children, which
        // hold the spinner.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (refresh.getChildAt(i) instanceof ImageView) animationEnd.invoke(refresh.getChildAt(i));
        }
        // The reload happens once the spinner's animation ends, and the spinner stays on.
        assertEquals(1, page.getReloadInvocations());
        assertTrue(refresh.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(refresh.isRefreshing());
        // The spinner is still on after 1.9 s and off by 2.1 s, so it is cleared about two seconds
        // after the pull.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void menuPagesOpenFullScreenWithTheirTitleAndCloseByToolbarOrBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The more button opens the drawer, and the close menu item closes it.
        activity.findViewById(R.id.menu_more).performClick();
        settleDrawer(activity, true);
        shadowOf(activity).clickMenuItem(R.id.menu_close);
        settleDrawer(activity, false);

        activity.openDrawer();
        settleDrawer(activity, true);
        // A page button closes the drawer and opens a WebViewFragment in fullscreen_container with
        // its own title and URL.
        activity.findViewById(R.id.menu_lottery_button).performClick();
        settleDrawer(activity, false);
        idleUntil(() -> top(activity, R.id.fullscreen_container) instanceof WebViewFragment);
        Fragment lottery = top(activity, R.id.fullscreen_container);
        assertEquals("Gewinnspiel", text(lottery.getView(), R.id.page_title));
        assertEquals(activity.getString(R.string.url_lottery), web(lottery, R.id.web_view).getLastLoadedUrl());
        navigate(lottery, R.id.web_view_toolbar);
        // The toolbar icon closes the page, leaving the container empty.
        idleUntil(() -> top(activity, R.id.fullscreen_container) == null);

        activity.findViewById(R.id.menu_imprint_button).performClick();
        idleUntil(() -> top(activity, R.id.fullscreen_container) instanceof WebViewFragment);
        ShadowWebView imprint = web(top(activity, R.id.fullscreen_container), R.id.web_view);
        assertEquals(activity.getString(R.string.url_imprint), imprint.getLastLoadedUrl());
        imprint.setCanGoBack(true);
        // Back is spent on one goBack while the page has history, and closes the page once it has
        // none.
        activity.onBackPressed();
        assertEquals(1, imprint.getGoBackInvocations());
        imprint.setCanGoBack(false);
        activity.onBackPressed();
        idleUntil(() -> top(activity, R.id.fullscreen_container) == null);

        activity.findViewById(R.id.menu_data_protection_button).performClick();
        idleUntil(() -> top(activity, R.id.fullscreen_container) instanceof WebViewFragment);
        assertEquals(activity.getString(R.string.url_data_protection), web(top(activity, R.id.fullscreen_container), R.id.web_view).getLastLoadedUrl());
    }

    @Test
    public void backClosesTheDrawerThenAFullScreenPageThenAnArticleThenLeaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onNewsClicked("https://www.ligainsider.de/news/topspiel/");
        // onNewsClicked opens the article without going through the list.
        idleUntil(() -> top(activity, R.id.second_section_container) instanceof ArticleFragment);
        activity.findViewById(R.id.menu_top_bonus_button).performClick();
        idleUntil(() -> top(activity, R.id.fullscreen_container) instanceof WebViewFragment);
        activity.openDrawer();
        settleDrawer(activity, true);

        // Back closes the drawer first, while the full-screen page stays.
        activity.onBackPressed();
        settleDrawer(activity, false);
        assertTrue(top(activity, R.id.fullscreen_container) instanceof WebViewFragment);
        activity.onBackPressed();
        idleUntil(() -> top(activity, R.id.fullscreen_container) == null);
        // Closing the full-screen page leaves the article beneath it.
        assertTrue(top(activity, R.id.second_section_container) instanceof ArticleFragment);
        // Back from the article returns to NewsFragment without finishing the activity.
        activity.onBackPressed();
        idleUntil(() -> top(activity, R.id.second_section_container) instanceof NewsFragment);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // With nothing left to close, back finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
