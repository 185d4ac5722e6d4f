package com.obnomex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.FirebaseApp;

import de.aposta.livesport.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

/**
 * Base of the tests: the stand-in server for each test, Firebase's process-wide state cleared
 * after each test, and waits for work that background threads post to the main looper.
 */
public abstract class AppTest {
    protected static StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServerAndClearFirebase() {
        // A channel refresh holds this lock for its whole request, so the server never stops in
        // the middle of one and leaves it waiting, lock held, into the next test.
        synchronized (PushManager.getInstance().lock) {
            server.stop();
        }
        FirebaseApp.clearInstancesForTest();
    }

    /** Runs the main looper, frames and delayed tasks included, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many requests the stand-in server has served whose path and query hold every part. */
    public static long served(String... parts) {
        return server.requests.stream().filter(request -> {
            for (String part : parts) {
                if (!request.contains(part)) return false;
            }
            return true;
        }).count();
    }

    static Fragment top(MainActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    static ShadowWebView web(Fragment fragment, int id) {
        return shadowOf((WebView) fragment.getView().findViewById(id));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A tap on the toolbar's navigation icon. */
    static void navigate(Fragment fragment, int toolbar) {
        ViewGroup bar = fragment.getView().findViewById(toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
    }

    /** Lets the drawer's animation run to its end, open or closed. */
    public static void settleDrawer(MainActivity activity, boolean open) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        idleUntil(() -> {
            drawer.computeScroll();
            return open ? drawer.isDrawerOpen(GravityCompat.END) : !drawer.isDrawerVisible(GravityCompat.END);
        });
    }
}
