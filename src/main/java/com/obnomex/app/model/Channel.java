/*
 * Holds one push channel parsed from JSON, including its subscription flag and any child channels
 * parsed recursively from the optional "childs" array.
 */
package com.obnomex.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Channel {
    private int id;
    private String name;
    private boolean subscribed;
    private List<Channel> children = new ArrayList<Channel>();

    public Channel(JSONObject obj) throws JSONException  {
        if (obj == null) {
            // A null object leaves the defaults: id 0, name null, not subscribed, and an empty
            // child list.
            return;
        }

        // getInt, getString and getBoolean throw JSONException when a key is missing, so the whole
        // parse, including the parent's, fails.
        id = obj.getInt("id");
        name = obj.getString("name");
        subscribed = obj.getBoolean("subscribed");
        JSONArray childs = obj.optJSONArray("childs");
        if (childs != null) {
            children = new ArrayList<Channel>();
            for (int i = 0;i < childs.length();i++) {
                children.add(new Channel(childs.getJSONObject(i)));
            }
        }
    }

    public List<Channel> getChildren() {
        return children;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSubscribed() {
        return subscribed;
    }
}
