/*
 * Tests that a push message handed to the messaging service posts a notification, and that tapping
 * it opens the pushed page in MainActivity. Each test creates the service with Robolectric and
 * reads the posted notifications back through the shadow of the system NotificationManager. push()
 * turns key/value pairs into a RemoteMessage and returns the notification just posted. Tests that
 * follow a tap build MainActivity from the saved tap intent. They then check the league page's web
 * view, the fragment back stack and the drawer.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import de.aposta.livesport.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {
    /**
     * Used as the push action; the tests expect this page to load in the league page's web view.
     */
    private static final String URL = "https://www.scoreboard.example/spiel/1";
    private AFirebaseMessagingService service;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void createService() {
        // setupService creates the service and runs its onCreate, so onMessageReceived can then be
        // called directly, as the messaging library would.
        service = Robolectric.setupService(AFirebaseMessagingService.class);
        manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow records each notification posted through this manager, keyed by id, so the
        // tests can read titles, flags and intents back.
        notifications = shadowOf(manager);
    }

    /** A message as the library hands it on: data keys, and gcm.n.* keys for a notification block. */
    private Notification push(String... keysAndValues) {
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at
        // i + 1.
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        // The count is taken first so the assertion sees exactly one new notification. It is
        // capped at 25 because ids wrap: with 25 posted, the next push replaces id 1, so min(26,
        // 25) = 25.
        int before = notifications.size();
        service.onMessageReceived(new RemoteMessage(bundle));
        assertEquals(Math.min(before + 1, 25), notifications.size());
        return notifications.getAllNotifications().get(notifications.size() - 1);
    }

    private static String text(Notification notification, String key) {
        // Extras hold a CharSequence; converting it lets assertEquals compare plain strings, while
        // a missing key stays null so a test can assert an absent text.
        CharSequence text = notification.extras.getCharSequence(key);
        return text == null ? null : text.toString();
    }

    private static LeaguesNavFragment leaguePage(MainActivity activity) {
        // Gives null unless the top fragment of the second section container is a
        // LeaguesNavFragment, which the idleUntil conditions below rely on.
        Fragment page = top(activity, R.id.second_section_container);
        return page instanceof LeaguesNavFragment ? (LeaguesNavFragment) page : null;
    }

    private static String loaded(Fragment page) {
        return web(page, R.id.leagues_nav_web_view).getLastLoadedUrl();
    }

    @Test
    public void aDataPushPostsANotificationWhoseTapOpensItsPageOnce() {
        // A data-only push: "title" and "message" become title and text, and "acction" carries the
        // page to open.
        Notification notification = push("title", "Tor!", "message", "1:0 in der 90. Minute", "acction", URL);
        assertEquals("Tor!", text(notification, Notification.EXTRA_TITLE));
        assertEquals("1:0 in der 90. Minute", text(notification, Notification.EXTRA_TEXT));
        assertEquals("arena_channel_01", notification.getChannelId());
        assertEquals(R.drawable.icon_notification, notification.getSmallIcon().getResId());
        // With FLAG_AUTO_CANCEL a tap also removes the notification.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The saved intent is what the PendingIntent starts on a tap, so building the activity
        // from it below plays the tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(URL, tap.getStringExtra("pushExtraAction"));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        MainActivity activity = controller.get();
        idleUntil(() -> leaguePage(activity) != null);
        assertEquals(URL, loaded(leaguePage(activity)));
        // One back stack entry: the league page was added exactly once.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        // A pause and resume runs onResume again while the activity still holds the same intent;
        // the count staying at 1 shows the action is not opened a second time.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** The sound is left out: on O and later NotificationCompat leaves it to the channel, and tests run on 35. */
    @Test
    public void titleAndBodyFollowTheirPrecedence() {
        // "gcm.n.e" = "1" with gcm.n.title and gcm.n.body forms a notification block, whose title
        // and body must win over the data keys and the apps alert also present.
        Notification block = push("gcm.n.e", "1", "gcm.n.title", "Block", "gcm.n.body", "Text", "gcm.n.sound2", "pfiff",
                "title", "Daten", "message", "Nachricht", "apps", "{\"alert\": \"Alarm\"}");
        assertEquals("Block", text(block, Notification.EXTRA_TITLE));
        assertEquals("Text", text(block, Notification.EXTRA_TEXT));

        // Without a block, "title" gives the title, and the "alert" inside the apps JSON wins over
        // "message" for the text.
        Notification apps = push("title", "Daten", "message", "Nachricht", "apps", "{\"alert\": \"Alarm\"}", "sound", "0");
        assertEquals("Daten", text(apps, Notification.EXTRA_TITLE));
        assertEquals("Alarm", text(apps, Notification.EXTRA_TEXT));

        // When apps is not JSON the text falls back to "message", and with no title given the app
        // name is used.
        Notification notJson = push("message", "Nachricht", "apps", "kein json");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), text(notJson, Notification.EXTRA_TITLE));
        assertEquals("Nachricht", text(notJson, Notification.EXTRA_TEXT));

        // A push with only a title gets no text at all: null, not an empty string.
        assertNull(text(push("title", "Leer"), Notification.EXTRA_TEXT));
    }

    @Test
    public void notificationIdsRunFromOneToTwentyFiveAndWrap() {
        // Pushes 1 to 25 fill ids 1 to 25, each id holding the push with the same number.
        for (int i = 1; i <= 25; i++) push("title", "Push " + i);
        for (int id = 1; id <= 25; id++) assertEquals("Push " + id, text(notifications.getNotification(id), Notification.EXTRA_TITLE));
        // The 26th push wraps to id 1, replacing Push 1 and carrying its own action, while id 2
        // still holds Push 2.
        push("title", "Push 26", "acction", URL);
        assertEquals("Push 26", text(notifications.getNotification(1), Notification.EXTRA_TITLE));
        assertEquals(URL, action(notifications.getNotification(1)));
        assertEquals("Push 2", text(notifications.getNotification(2), Notification.EXTRA_TITLE));
        // The channel exists in the system manager once the service has posted.
        assertNotNull(manager.getNotificationChannel("arena_channel_01"));
    }

    private static String action(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("pushExtraAction");
    }

    @Test
    public void eachNotificationsTapCarriesItsOwnPushesAction() {
        // Android matches PendingIntents by intent and request code, not by extras. If the three
        // notifications shared one, every tap would carry the last action, so each must keep its
        // own.
        Notification first = push("title", "First", "acction", URL);
        Notification second = push("title", "Second", "acction", "https://www.scoreboard.example/spiel/2");
        Notification third = push("title", "Third", "acction", "kein link");
        assertEquals(URL, action(first));
        assertEquals("https://www.scoreboard.example/spiel/2", action(second));
        // A non-web action is still passed on unchanged in the notification; only opening it does
        // nothing.
        assertEquals("kein link", action(third));
        // From Android 12 a PendingIntent must declare its mutability; this one is immutable.
        assertTrue(shadowOf(first.contentIntent).isImmutable());
    }

    @Test
    public void anActionThatIsNoWebUrlOpensNothing() {
        // The intent is built directly, as a tap would deliver it, so this test needs no push.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("pushExtraAction", "kein link");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing was put on the back stack and no league page is on top after idling.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(leaguePage(activity));
    }

    @Test
    public void aNewActionWhileALeaguePageIsShownLoadsInPlaceAndClosesTheDrawer() {
        Intent first = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("pushExtraAction", URL);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, first).setup();
        MainActivity activity = controller.get();
        idleUntil(() -> leaguePage(activity) != null);
        LeaguesNavFragment page = leaguePage(activity);
        // The drawer is opened and let settle so the second action can be seen closing it.
        activity.openDrawer();
        settleDrawer(activity, true);

        String second = "https://www.scoreboard.example/spiel/2";
        // newIntent between pause and resume hands a second action to the running activity, as a
        // tap on another notification would.
        controller.pause().newIntent(new Intent(first).putExtra("pushExtraAction", second)).resume();
        settleDrawer(activity, false);
        // The new page loads in the same fragment instance, with no extra back stack entry, and
        // the END drawer is closed.
        assertEquals(second, loaded(page));
        assertEquals(page, leaguePage(activity));
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(!((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.END));
    }
}
