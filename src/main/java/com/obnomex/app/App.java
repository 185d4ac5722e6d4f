/*
 * Application subclass that keeps a static reference to itself, set in onCreate before
 * AppSetup.setup runs, and hands out the private "arenaPreferences" store.
 */
package com.obnomex.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.app.setup.AppSetup;

public class App extends Application {
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppSetup.setup();
    }

    public static App getInstance() {
        return instance;
    }

    public SharedPreferences getArenaPreferences() {
        return getSharedPreferences("arenaPreferences", Context.MODE_PRIVATE);
    }
}
