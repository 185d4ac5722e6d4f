/*
 * Main screen with a bottom navigation bar over four tabs and an end-side drawer. Each tab is a
 * fragment held permanently in its own container and switched by show and hide. onCreate adds any
 * tab fragment the FragmentManager does not already hold, then selects the saved or default tab
 * through the navigation view, whose listener calls switchTab. The fragment getters first look up
 * the instance by tag, so after recreation the restored fragment is reused instead of duplicated.
 * Back presses go to the topmost BaseFragment, searched in a fixed container order, before the
 * activity's default handling.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.aposta.livesport.R;

public class MainActivity extends BaseActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
    private DrawerLayout drawerLayout; // drawer layout
    private BaseFragment currentFragment;
    private NewsFragment newsFragment;
    private Tab defaultTab;
    private PushSettingsFragment alertsFragment;
    private WebTabFragment todayFragment;
    private LeaguesFragment leaguesFragment;

    @Override
    int getPrimaryContainerId() {
        // Maps the current tab to the container where BaseActivity places push-opened pages; -1
        // before any tab is set tells BaseActivity to wait.
        if (currentTab == null) return -1;
        switch (currentTab) {
            case NEWS:
                return R.id.second_section_container;
            case ALERTS:
                return R.id.first_section_container;
            case LEAGUES:
                return R.id.third_section_container;
            case TODAY:
                return R.id.fourth_section_container;
        }
        return -1;
    }

    @Override
    int getSecondContainerId() {
        // News articles always open over the news container, whatever tab is active.
        return R.id.second_section_container;
    }

    /**
     * Prefers the fragment that the FragmentManager restored under "Ligen"; otherwise it builds
     * one with the leagues URL once and keeps it in the field.
     */
    private LeaguesFragment getLeaguesFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("Ligen");
        if (f instanceof LeaguesFragment) leaguesFragment = (LeaguesFragment) f;
        if (leaguesFragment == null) {
            LeaguesFragment frag = new LeaguesFragment();
            String url = getString(R.string.url_leagues);
            Bundle args = new Bundle();
            args.putString("tabFragmentUrl", url);
            args.putString("webViewTitle", "Ligen");
            frag.setArguments(args);
            leaguesFragment = frag;
        }
        return leaguesFragment;
    }

    /**
     * Same lookup-then-create order as the leagues getter, with "Heute" also passed in the
     * arguments as the fragment's tag.
     */
    private WebTabFragment getTodayFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("Heute");
        if (f instanceof WebTabFragment) todayFragment = (WebTabFragment) f;
        if (todayFragment == null) {
            WebTabFragment frag = new WebTabFragment();
            String url = getString(R.string.url_today);
            Bundle args = new Bundle();
            args.putString("tabFragmentUrl", url);
            args.putString("tabFragmentTag", "Heute");
            frag.setArguments(args);
            todayFragment = frag;
        }
        return todayFragment;
    }

    /**
     * Shows only the chosen tab and hides the other three in one transaction, so each tab keeps
     * its view state while hidden. currentFragment tracks the shown tab for back handling. After
     * the first call, every switch empties the back stack, dropping articles or overlays opened
     * from the previous tab.
     */
    private void switchTab(Tab tab) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (tab == Tab.ALERTS) {
            transaction.show(getAlertsFragment());
        } else {
            transaction.hide(getAlertsFragment());
        }
        if (tab == Tab.NEWS) {
            transaction.show(getNewsFragment());
        } else {
            transaction.hide(getNewsFragment());
        }
        if (tab == Tab.LEAGUES) {
            transaction.show(getLeaguesFragment());
        } else {
            transaction.hide(getLeaguesFragment());
        }

        if (tab == Tab.TODAY) {
            transaction.show(getTodayFragment());
        } else {
            transaction.hide(getTodayFragment());
        }

        transaction.commit();
        currentTab = tab;
        switch (tab) {
            case NEWS:
                currentFragment = this.getNewsFragment();
                break;
            case ALERTS:
                currentFragment = this.getAlertsFragment();
                break;
            case LEAGUES:
                currentFragment = this.getLeaguesFragment();
                break;
            case TODAY:
                currentFragment = this.getTodayFragment();
                break;
            default:
                currentFragment = null;
                break;
        }
        if (!firstLaunch) {
            clearBackStack();
        }
        firstLaunch = false;
    }

    private BottomNavigationView bottomNavigation;
    private boolean firstLaunch = true;

    private Tab currentTab;

    /**
     * With the drawer open, back only closes it. Otherwise the fragment to ask is picked in this
     * order: a BaseFragment in the fullscreen container, an ArticleFragment in the news container,
     * a LeaguesNavFragment in the leagues container, or else the current tab. The activity pops or
     * finishes only if that fragment declines.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            closeDrawer();
        } else {
            BaseFragment frag = null;
            Fragment containerFragment = getSupportFragmentManager().findFragmentById(R.id.fullscreen_container);
            if (containerFragment instanceof BaseFragment) {
                frag = (BaseFragment) containerFragment;
            } else {
                containerFragment = getSupportFragmentManager().findFragmentById(R.id.second_section_container);
                if (containerFragment instanceof ArticleFragment) {
                    frag = (ArticleFragment) containerFragment;
                } else {
                    containerFragment = getSupportFragmentManager().findFragmentById(R.id.third_section_container);
                    if (containerFragment instanceof LeaguesNavFragment) {
                        frag = (LeaguesNavFragment) containerFragment;
                    } else {
                        frag = currentFragment;
                    }
                }
            }

            boolean handled = frag.handleBackPress();
            if (!handled) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(this);

        drawerLayout = findViewById(R.id.drawer_layout);

        // Builds whose language code is "de" open on News by default; all others open on Today.
        defaultTab = "de".equalsIgnoreCase(getString(R.string.app_language_code)) ? Tab.NEWS : Tab.TODAY;
        if (savedInstanceState != null) {
            currentTab = (Tab) savedInstanceState.getSerializable(SAVED_TAB_TYPE);
        }
        Tab selectedTab = currentTab;
        if (selectedTab == null) {
            selectedTab = defaultTab;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // After recreation the FragmentManager has already restored the tab fragments, so only
        // missing ones are added, each under the tag the getters look up.
        if (!hasFragment("Heute")) {
            transaction.add(R.id.fourth_section_container, getTodayFragment(), "Heute");
        }
        if (!hasFragment(PushSettingsFragment.TAG)) {
            transaction.add(R.id.first_section_container, getAlertsFragment(), PushSettingsFragment.TAG);
        }
        if (!hasFragment(NewsFragment.TAG)) {
            transaction.add(R.id.second_section_container, getNewsFragment(), NewsFragment.TAG);
        }
        if (!hasFragment("Ligen")) {
            transaction.add(R.id.third_section_container, getLeaguesFragment(), "Ligen");
        }

        transaction.commit();

        int itemId;
        switch (selectedTab) {
            case ALERTS:
                itemId = R.id.menu_alerts;
                break;
            case NEWS:
                itemId = R.id.menu_news;
                break;
            case LEAGUES:
                itemId = R.id.menu_leagues;
                break;
            case TODAY:
                itemId = R.id.menu_today;
                break;
            default:
                itemId = 0;
                break;
        }
        // Selecting the item triggers the navigation listener, which performs the first switchTab.
        bottomNavigation.setSelectedItemId(itemId);

        PushManager.getInstance().refreshChannels();
    }

    private NewsFragment getNewsFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag(NewsFragment.TAG);
        if (f instanceof NewsFragment) newsFragment = (NewsFragment) f;
        // Created without arguments when no restored instance exists.
        if (newsFragment == null) newsFragment = new NewsFragment();
        return newsFragment;
    }

    private boolean hasFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    private PushSettingsFragment getAlertsFragment() {
        Fragment fragAlerts = getSupportFragmentManager().findFragmentByTag(PushSettingsFragment.TAG);
        if (fragAlerts instanceof PushSettingsFragment)
            alertsFragment = (PushSettingsFragment) fragAlerts;
        if (alertsFragment == null) alertsFragment = new PushSettingsFragment();
        return alertsFragment;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Tab tab = null;
        switch (item.getItemId()) {
            case R.id.menu_today:
                tab = Tab.TODAY;
                break;
            case R.id.menu_leagues:
                tab = Tab.LEAGUES;
                break;
            case R.id.menu_news:
                tab = Tab.NEWS;
                break;
            case R.id.menu_alerts:
                tab = Tab.ALERTS;
                break;
            case R.id.menu_more:
                openDrawer();
                return false;
        }
        if (tab != null) {
            switchTab(tab);
            return true;
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the same tab after recreation; an enum constant is
        // serializable.
        outState.putSerializable(SAVED_TAB_TYPE, currentTab);
    }

    @Override
    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.END);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.END);
    }

    /**
     * Pops asynchronously; the change applies when the FragmentManager next runs pending
     * transactions.
     */
    public void popFragment() {
        getSupportFragmentManager().popBackStack();
    }

    private static String SAVED_TAB_TYPE = "SAVED_TAB_TYPE";

    public enum Tab {
        ALERTS,
        NEWS,
        LEAGUES,
        TODAY
    }
}
