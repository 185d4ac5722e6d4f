/*
 * Builds query URLs for a push server, sends them with OkHttp, and keeps the server's channel list
 * for the app. A device token is registered through registerToken, which also saves it in
 * preferences so registerSavedToken can send it again later on a background thread. A successful
 * registration or subscription change starts refreshChannels, which runs a ChannelRefresher on a
 * new thread with this instance. The shared instance comes from the synchronized getInstance. The
 * channels list and the listener set are package-visible fields, so code in this package can reach
 * them.
 */
package com.obnomex.app;

import android.content.pm.PackageManager;
import android.os.Build;

import com.obnomex.app.model.Channel;

import lib.push.core.device.identity.DeviceIdentity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PushManager {

    public interface PushListener {
        void onPushItemsLoaded(List<Channel> channels);
    }

    /**
     * Lazily created by getInstance; the constructor is the default one, so nothing else stops
     * other code from creating more instances.
     */
    private static PushManager instance;

    List<Channel> channels;

    Set<PushListener> listeners = new HashSet<>();

    final Object lock = new Object();

    /**
     * Each value is UTF-8 URL-encoded so spaces or ampersands cannot break the query; for example,
     * a model name "AB 12" is sent as "AB+12".
     */
    private String buildRegisterUrl(String regid) throws UnsupportedEncodingException {
        String format = "https://push.example/pushserver"
                + "/mobile?udid=%s&token=%s&appid=%s&newsstand=0&app_version=%s&os_version=%s&device_version=%s&language=%s&country=%s&version=0&opcode=register&os_type=android";
        String versionName;
        try {
            versionName = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to this fixed version string when the app's own package lookup fails, so
            // the request is still sent.
            versionName = "0.0.0";
        }
        return String.format(format, urlEncode(DeviceIdentity.getUdid()), urlEncode(regid), urlEncode(DeviceIdentity.getAppId()),
                urlEncode(versionName),
                urlEncode(Build.VERSION.RELEASE), urlEncode(Build.MODEL),
                urlEncode(Locale.getDefault().getLanguage()), urlEncode("de"));
    }

    /**
     * A new client is built on every call, with connect, write and read timeouts of 30, 15 and 60
     * seconds.
     */
    final OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);

        return builder.build();
    }

    final String buildChannelsUrl() throws UnsupportedEncodingException {
        String format = "https://push.example/pushserver"
                + "/directpush/puchannel?appid=%s&udid=%s&lang=%s&locale=%s";
        return String.format(format, urlEncode(DeviceIdentity.getAppId()), urlEncode(DeviceIdentity.getUdid()),
                urlEncode(Locale.getDefault().getLanguage()), urlEncode("de"));
    }

    private String buildSubscribeUrl(Channel channel, boolean subscribe) throws UnsupportedEncodingException {
        String format = "https://push.example/pushserver"
                + "/directpush/puchannel?appid=%s&udid=%s&opcode=%s&channel=%d";
        String opcode = subscribe ? "subscribe" : "unsubscribe";
        return String.format(format, urlEncode(DeviceIdentity.getAppId()), urlEncode(DeviceIdentity.getUdid()),
                urlEncode(opcode), channel.getId());
    }

    private String urlEncode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "utf-8");
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * Returns the shared list itself, not a copy; it stays null until something assigns channels.
     */
    public List<Channel> getChannels() {
        return channels;
    }

    /**
     * Runs the request on a new thread because Android does not allow network calls on the main
     * thread; the method returns before the server answers.
     */
    public void setChannelSubscribed(final Channel channel, final boolean subscribe) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Request request = new Request.Builder().url(buildSubscribeUrl(channel, subscribe)).build();
                    try (Response response = createHttpClient().newCall(request).execute()) {
                        // isSuccessful covers only 2xx codes, so the list is not refreshed after
                        // an error response; exceptions are only printed.
                        if (response.isSuccessful()) {
                            refreshChannels();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * The set ignores a listener that is already present, so adding one twice keeps a single
     * entry.
     */
    public void addListener(PushListener listener) {
        listeners.add(listener);
    }

    /**
     * Blocks the calling thread for the whole request, so callers on the main thread must go
     * through a worker, as registerSavedToken does.
     */
    public boolean registerToken(String token) {
        try {
            if (token != null && !token.isEmpty()) {
                // Only a non-empty token is saved, but the request is still built with whatever
                // token was passed.
                App.getInstance().getArenaPreferences().edit().putString("spParamToken", token).apply();
            }

            Request request = new Request.Builder().url(buildRegisterUrl(token)).build();

            try (Response response = createHttpClient().newCall(request).execute()) {
                if (response.isSuccessful()) {
                    refreshChannels();
                }
            }
            // True means the request finished without throwing, even if the server returned a
            // non-2xx status.
            return true;
        } catch (Throwable e) {
            // any failure counts as an unsuccessful registration
        }
        return false;
    }

    public void registerSavedToken() {
        String token = App.getInstance().getArenaPreferences().getString("spParamToken", "");
        // With no saved token, no thread is started and nothing is sent.
        if (token != null && !token.isEmpty()) {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        registerToken(token);
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void removeListener(PushListener listener) {
        listeners.remove(listener);
    }

    public void refreshChannels() {
        new Thread(new ChannelRefresher(this)).start();
    }
}
