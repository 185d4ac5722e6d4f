/*
 * Tests two entries of MainActivity's menu. One is the usage statistics checkbox, which stores
 * TRACKING_ON and switches Firebase data collection with it. The other is the rate-app entry,
 * together with the prompt that appears after counted launches and opens the market page.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.google.firebase.FirebaseApp;
import com.obnomex.app.setup.AppSetup;

import de.aposta.livesport.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    @Test
    public void usageStatisticsSwitchTrackingAndAreKept() {
        // setup() runs create, start and resume, so the menu button can be clicked at once.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.menu_usage_statistics_button).performClick();
        idleUntil(() -> top(activity, R.id.fullscreen_container) instanceof UsageStatisticsFragment);
        CheckBox statistics = activity.findViewById(R.id.statistics_checkbox);
        // With nothing stored, tracking starts switched on and Firebase collects data.
        assertTrue(statistics.isChecked());
        assertTrue(FirebaseApp.getInstance().isDataCollectionDefaultEnabled());

        // Each click flips the checkbox. Each preference read uses the opposite default, so it
        // passes only if the click actually wrote the value.
        statistics.performClick();
        assertFalse(App.getInstance().getArenaPreferences().getBoolean("TRACKING_ON", true));
        assertFalse(FirebaseApp.getInstance().isDataCollectionDefaultEnabled());
        statistics.performClick();
        assertTrue(App.getInstance().getArenaPreferences().getBoolean("TRACKING_ON", false));
        assertTrue(FirebaseApp.getInstance().isDataCollectionDefaultEnabled());

        // Leaving the page through its toolbar must empty the fullscreen container.
        navigate(top(activity, R.id.fullscreen_container), R.id.usage_statistics_toolbar);
        idleUntil(() -> top(activity, R.id.fullscreen_container) == null);

        // The start applies the stored choice.
        App.getInstance().getArenaPreferences().edit().putBoolean("TRACKING_ON", false).commit();
        // AppSetup.setup() reads the stored false and turns Firebase data collection off.
        AppSetup.setup();
        assertFalse(FirebaseApp.getInstance().isDataCollectionDefaultEnabled());
    }

    @Test
    public void rateAppShowsTheDialogAndTheThirdCountedLaunchShowsThePrompt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The rate-app entry shows the dialog at once, without any launch count.
        activity.findViewById(R.id.menu_rate_app_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // Clearing the latest dialog makes the null checks below see only dialogs shown
        // afterwards.
        ShadowAlertDialog.reset();

        for (int launch = 1; launch <= 3; launch++) {
            final int count = launch;
            // The activity's preferences count launches under rateDialogLaunchCounts; each wait
            // expects the count to match the loop's launch number.
            idleUntil(() -> activity.getPreferences(0).getInt("rateDialogLaunchCounts", 0) == count);
            if (launch < 3) {
                assertNull(ShadowAlertDialog.getLatestAlertDialog());
                // A full stop and start cycle counts as one more launch; the first two launches
                // show no prompt.
                controller.pause().stop().start().resume();
            }
        }
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The positive button starts an ACTION_VIEW intent for the market page, built from the
        // app's package name.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=de.aposta.livesport", market.getDataString());
    }
}
