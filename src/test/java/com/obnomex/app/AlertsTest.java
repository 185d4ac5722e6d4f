/*
 * Drives the alerts section against the test server: the channel list it serves shows as group
 * rows holding child rows. Each tick goes through PushManager to the server, after which
 * ChannelRefresher's fresh list reaches the rows. Also checks Channel's JSON parsing and that a
 * failed subscription leaves the list alone.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.model.Channel;

import de.aposta.livesport.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import lib.push.core.device.identity.DeviceIdentity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest extends AppTest {

    @Test
    public void alertsListTheServersChannelsAndATickChangesTheSubscription() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.menu_alerts).performClick();
        View alerts = activity.findViewById(R.id.first_section_container);
        RecyclerView groups = alerts.findViewById(R.id.section_content_recycler_view);
        // Waits for three groups to be served and at least one row to be bound before any rows are
        // read.
        idleUntil(() -> groups.getAdapter().getItemCount() == 3 && groups.getChildCount() > 0);
        assertEquals(View.GONE, alerts.findViewById(R.id.section_progress_bar).getVisibility());
        CheckBox bundesliga = groups.getChildAt(0).findViewById(R.id.group_name);
        assertEquals("Bundesliga", bundesliga.getText().toString());
        assertFalse(bundesliga.isChecked());
        RecyclerView children = groups.getChildAt(0).findViewById(R.id.push_channels_recycler_view);
        assertEquals(3, children.getChildCount());
        CheckBox goals = children.getChildAt(0).findViewById(R.id.push_checkbox);
        assertEquals("Tore", goals.getText().toString());

        String udid = DeviceIdentity.getUdid();
        // Channel-list requests so far; a rise after the tap shows the tap caused a new fetch.
        long lists = served("/puchannel?", "&locale=");
        goals.performClick();
        // Channel 11 is the first group's first child; both the server and the refetched list must
        // show it subscribed.
        shown(groups, channels -> server.isSubscribed(udid, 11) && channels.get(0).getChildren().get(0).isSubscribed());
        assertTrue(served("/puchannel?", "&locale=") > lists);
        assertTrue(((CheckBox) children.getChildAt(0).findViewById(R.id.push_checkbox)).isChecked());

        bundesliga.setChecked(true);
        // Checking the group box subscribes the group's own channel, 1.
        shown(groups, channels -> server.isSubscribed(udid, 1) && channels.get(0).isSubscribed());
        goals.performClick();
        // A second tap on the same child unsubscribes channel 11 again.
        shown(groups, channels -> !server.isSubscribed(udid, 11) && !channels.get(0).getChildren().get(0).isSubscribed());
    }

    /** Waits for channels that hold the condition, handed on by the refresher that fetched them and bound. */
    private static void shown(RecyclerView groups, Predicate<List<Channel>> condition) {
        // Read under the lock a refresh holds until its listeners return, so a list that passes
        // here has already reached the adapter.
        idleUntil(() -> {
            synchronized (PushManager.getInstance().lock) {
                return condition.test(PushManager.getInstance().getChannels());
            }
        });
        // Then waits out adapter updates and layout, so the rows show that list.
        idleUntil(() -> !groups.hasPendingAdapterUpdates() && !groups.isLayoutRequested());
    }

    @Test
    public void channelsParseAtAnyDepthAndFailWholeOnAMissingField() throws JSONException {
        Channel channel = new Channel(new JSONObject("{\"id\": 1, \"name\": \"A\", \"subscribed\": true, \"childs\": ["
                + "{\"id\": 2, \"name\": \"B\", \"subscribed\": false, \"childs\": [{\"id\": 3, \"name\": \"C\", \"subscribed\": true}]}]}"));
        assertEquals(1, channel.getId());
        assertTrue(channel.isSubscribed());
        Channel grandchild = channel.getChildren().get(0).getChildren().get(0);
        assertEquals("C", grandchild.getName());
        assertTrue(grandchild.isSubscribed());
        // A channel without childs gets an empty list, not null.
        assertTrue(grandchild.getChildren().isEmpty());

        // Same tree, but the grandchild lacks subscribed: the whole parse fails, however deep the
        // gap is.
        assertThrows(JSONException.class, () -> new Channel(new JSONObject("{\"id\": 1, \"name\": \"A\", \"subscribed\": true, \"childs\": ["
                + "{\"id\": 2, \"name\": \"B\", \"subscribed\": false, \"childs\": [{\"id\": 3, \"name\": \"C\"}]}]}")));
    }

    @Test
    public void anUnsuccessfulAnswerLeavesTheChannelsAsTheyWere() throws Exception {
        List<Channel> channels = new ArrayList<>();
        // A known instance, so assertSame can tell whether it was replaced.
        PushManager.getInstance().channels = channels;
        Channel unknown = new Channel(new JSONObject("{\"id\": 99, \"name\": \"Unbekannt\", \"subscribed\": false}"));
        PushManager.getInstance().setChannelSubscribed(unknown, true);
        // The server answers 404 for channel 99 and logs the status with the request.
        idleUntil(() -> served("opcode=subscribe&channel=99 -> 404") == 1);
        // Gives any refresh the failure might start time to reach the server before checking that
        // none did.
        Thread.sleep(300);
        assertEquals(0, served("&locale="));
        assertSame(channels, PushManager.getInstance().getChannels());
    }
}
