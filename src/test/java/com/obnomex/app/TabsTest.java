/*
 * Tests bottom navigation. Four tab fragments are found by tag, and only one may be shown at a
 * time. The app starts on News, and switching tabs drops pages stacked on a tab. More opens the
 * drawer without changing the selected tab, and the tab survives recreation.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.aposta.livesport.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TabsTest extends AppTest {
    /**
     * All four tags must have a fragment added; findFragmentByTag gives null for a missing one,
     * and shownTab would then throw NullPointerException.
     */
    private static final String[] TAGS = {PushSettingsFragment.TAG, NewsFragment.TAG, "Ligen", "Heute"};

    /** The tab fragment that is shown, the other three being hidden. */
    static String shownTab(MainActivity activity) {
        // Fails if two tabs are shown at once, and returns null if none is shown.
        String shown = null;
        for (String tag : TAGS) {
            if (!activity.getSupportFragmentManager().findFragmentByTag(tag).isHidden()) {
                assertNull("two tabs shown", shown);
                shown = tag;
            }
        }
        return shown;
    }

    @Test
    public void startsOnNewsSwitchesTabsAndMoreOpensTheDrawer() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        BottomNavigationView bar = activity.findViewById(R.id.bottom_navigation);
        assertEquals(R.id.menu_news, bar.getSelectedItemId());
        assertEquals(NewsFragment.TAG, shownTab(activity));

        // A page stacked on the News tab is dropped by the switch.
        activity.onNewsClicked("https://www.ligainsider.de/news/topspiel/");
        // Waits until the news page opened above sits on the back stack.
        idleUntil(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
        activity.findViewById(R.id.menu_leagues).performClick();
        idleUntil(() -> "Ligen".equals(shownTab(activity)));
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Switching tabs pops the stacked page: the back stack is empty, and the container's
        // fragment by id is the NewsFragment again.
        assertEquals(0, fragments.getBackStackEntryCount());
        assertEquals(NewsFragment.class, fragments.findFragmentById(R.id.second_section_container).getClass());

        activity.findViewById(R.id.menu_today).performClick();
        idleUntil(() -> "Heute".equals(shownTab(activity)));
        activity.findViewById(R.id.menu_more).performClick();
        settleDrawer(activity, true);
        // More opens the drawer but leaves both the selected item and the shown tab on Today.
        assertEquals(R.id.menu_today, bar.getSelectedItemId());
        assertEquals("Heute", shownTab(activity));

        // The tab is kept across recreation.
        controller.recreate();
        // recreate() destroys the activity and builds a new one from saved state, so both the
        // selection and the shown tab must be restored there.
        MainActivity recreated = controller.get();
        assertEquals(R.id.menu_today, ((BottomNavigationView) recreated.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertEquals("Heute", shownTab(recreated));
    }
}
