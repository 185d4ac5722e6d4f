package com.obnomex.app.setup;

import com.google.firebase.FirebaseApp;
import com.obnomex.app.App;

/**
 * Process start-up run by App.onCreate: Firebase from the app's resources, and usage tracking as
 * the user last chose it (TRACKING_ON, on by default).
 */
public class AppSetup {

    public static void setup() {
        // Returns the existing app where Android's FirebaseInitProvider already made it.
        FirebaseApp.initializeApp(App.getInstance());
        if (App.getInstance().getArenaPreferences().getBoolean("TRACKING_ON", true)) {
            enableTracking();
        } else {
            disableTracking();
        }
    }

    public static void enableTracking() {
        FirebaseApp.getInstance().setDataCollectionDefaultEnabled(true);
    }

    public static void disableTracking() {
        FirebaseApp.getInstance().setDataCollectionDefaultEnabled(false);
    }
}
