/*
 * Runs one refresh of PushManager's channels while holding PushManager.lock, from the request
 * through the listener calls. Code that takes the same lock therefore sees either the old list or
 * a new one whose listeners have all been told.
 */
package com.obnomex.app;

import com.obnomex.app.model.Channel;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * Fetches the channel tree for PushManager.refreshChannels. Only a successful response that parses
 * whole replaces PushManager's channels and reaches the listeners; failures are only printed.
 */
class ChannelRefresher implements Runnable {
    private final PushManager pushManager;

    ChannelRefresher(PushManager pushManager) {
        this.pushManager = pushManager;
    }

    @Override
    public void run() {
        synchronized (pushManager.lock) {
            try {
                Request request = new Request.Builder().url(pushManager.buildChannelsUrl()).build();
                try (Response response = pushManager.createHttpClient().newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        // body().string() reads the whole body, and the array's element order
                        // becomes the channels' order.
                        JSONArray array = new JSONArray(response.body().string());
                        List<Channel> channels = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            channels.add(new Channel(array.getJSONObject(i)));
                        }
                        pushManager.channels = channels;
                        // Walks a copy, so a listener that registers or unregisters during its
                        // callback does not change the collection being iterated.
                        for (PushManager.PushListener listener : new ArrayList<>(pushManager.listeners)) {
                            listener.onPushItemsLoaded(channels);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
