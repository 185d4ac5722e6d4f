/*
 * Shared base for the app's activities. It routes news and league link clicks into fragment
 * containers, acts on URLs carried by push notifications, schedules the rating prompt, and wipes
 * web storage and cache when the activity stops. A push action arrives in the "pushExtraAction"
 * extra through onCreate or onNewIntent and is consumed in onResume, which needs the subclass's
 * getPrimaryContainerId to return a real container. The resumed flag, set in onResume and cleared
 * in onPause, lets the delayed rating check run only while the activity is in the foreground.
 */
package com.obnomex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.aposta.livesport.R;

import java.util.concurrent.atomic.AtomicBoolean;

import rateprompt.RatePrompt;

public abstract class BaseActivity extends AppCompatActivity implements LeaguesFragment.LeagueLinkListener, NewsFragment.NewsClickListener {

    /**
     * Pending push target; it is cleared only after a URL match is handled, so a non-URL value
     * stays and is rechecked on every resume.
     */
    private String pushAction;
    protected AtomicBoolean resumed = new AtomicBoolean(false);

    @Override
    public void onNewsClicked(String url) {
        ArticleFragment articleFragment = new ArticleFragment();
        Bundle arg = new Bundle();
        arg.putString("tabFragmentUrl", url);
        articleFragment.setArguments(arg);
        // Articles open over the second container with a fade-and-scale animation and a back stack
        // entry, so a back press closes them.
        showFragment(articleFragment, getSecondContainerId(), true, true, R.anim.fade_in_scale, R.anim.fade_out_scale);
    }

    @Override
    public void onLinkClicked(String url) {
        LeaguesNavFragment navigationFragment = new LeaguesNavFragment();
        Bundle arg = new Bundle();
        arg.putString("tabFragmentUrl", url);
        navigationFragment.setArguments(arg);
        // League links open without animation in the third container.
        showFragment(navigationFragment, R.id.third_section_container, true, false, 0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; tablets, as flagged by a boolean resource, may rotate.
        if (!isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Intent intent = getIntent();
        if (intent != null) {
            pushAction = intent.getStringExtra("pushExtraAction");
        }

        try {
            // Failures from the rating library are swallowed here and in the methods below, so
            // they never stop the activity.
            RatePrompt.init(new RatePrompt.Config(0, 3));
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // A notification tap while the activity exists delivers the extra here; the onResume
            // that follows acts on it.
            pushAction = intent.getStringExtra("pushExtraAction");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed.set(true);
        PushManager.getInstance().registerSavedToken();

        // A result of -1 means the subclass has no current tab yet, so the action waits for a
        // later resume.
        if (pushAction != null
                && !pushAction.isEmpty()
                && getPrimaryContainerId() != -1) {
            if (Patterns.WEB_URL.matcher(pushAction).matches()) {
                Fragment tabFragment = getSupportFragmentManager().findFragmentById(getPrimaryContainerId());
                Fragment fullscreenFragment = getSupportFragmentManager().findFragmentById(R.id.fullscreen_container);
                // When the current tab already shows a LeaguesNavFragment, the URL loads there.
                // Otherwise, a fullscreen overlay is popped first, and a new LeaguesNavFragment is
                // added on top of the tab's container with a back stack entry.
                if (tabFragment instanceof LeaguesNavFragment) {
                    ((LeaguesNavFragment) tabFragment).loadUrl(pushAction);
                } else {
                    if (fullscreenFragment != null) {
                        getSupportFragmentManager().popBackStack();
                    }

                    Fragment fragment = LeaguesNavFragment.newInstance(pushAction);
                    showFragment(fragment, getPrimaryContainerId(), true, false, 0, 0);
                }

                closeDrawer();
                // Cleared so the same push is not replayed on the next resume.
                pushAction = null;
            }
        }
    }


    abstract int getPrimaryContainerId();

    abstract int getSecondContainerId();

    public void showRateDialog(View v) {
        try {
            RatePrompt.showRateDialog(this);
        } catch (Exception ex) {
        }
    }

    /**
     * Counts calls in the activity's private preferences and asks RatePrompt to decide on showing
     * only when the count is exactly 3. For example, the third counted start reaches that call,
     * while the fourth and later starts never do. commit writes synchronously on the UI thread.
     */
    protected void showRateDialogIfNeeded() {
        try {
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            int count = sp.getInt("rateDialogLaunchCounts", 0);

            // increase launch count and store it
            count++;
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("rateDialogLaunchCounts", count);
            ed.commit();

            RatePrompt.onStart(this);

            if (count == 3) {
                RatePrompt.showRateDialogIfNeeded(this);
            }
        } catch (Exception ex) {
        }
    }

    abstract void closeDrawer();

    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Fragments attached to this activity get it as their click listener, which is how
        // onNewsClicked and onLinkClicked are reached.
        super.onAttachFragment(fragment);
        if (fragment instanceof LeaguesFragment) {
            ((LeaguesFragment) fragment).setListener(this);
        }
        if (fragment instanceof NewsFragment) {
            ((NewsFragment) fragment).setListener(this);
        }
    }

    /**
     * Uses add, not replace, so the new fragment stacks over whatever the container already shows,
     * and the same animations serve both push and pop. The back stack entry is named after the
     * fragment's tag, which is null for a fragment not yet added with one.
     */
    public void showFragment(Fragment fragment, int containerId, boolean addToBackStack, boolean animated, int enterAnim, int exitAnim) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        if (animated) {
            t.setCustomAnimations(enterAnim, exitAnim, enterAnim, exitAnim);
        }
        t.add(containerId, fragment);
        if (addToBackStack) t.addToBackStack(fragment.getTag());
        t.commit();
    }

    @Override
    protected void onPause() {
        resumed.set(false);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            // Sleeps five seconds on a background thread, then checks on the UI thread whether the
            // activity is still resumed, so a quick exit skips the launch count.
            new Thread(() -> {
                // then 5 seconds later show one prompt
                SystemClock.sleep(5000);
                runOnUiThread(() -> {
                    try {
                        if (resumed.get()) {
                            showRateDialogIfNeeded();
                        }
                    } catch (Exception ex) {
                    }
                });
            }).start();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every stop deletes all web storage and clears the app-wide WebView cache; a throwaway
        // WebView is created only to call clearCache.
        WebStorage.getInstance().deleteAllData();
        new WebView(getApplicationContext()).clearCache(true);
    }

    protected void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        // popBackStackImmediate runs synchronously, so the count drops on each pass and the loop
        // ends at zero.
        while (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        }
    }
}
