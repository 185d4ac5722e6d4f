/*
 * Turns each incoming push message into a system notification that opens MainActivity, and passes
 * push registration tokens to PushManager. onCreate asks for the current token and caches the
 * NotificationManager, which onMessageReceived and getChannelId both use afterwards. For each
 * message, the title, body and sound are resolved from three sources: the notification block, the
 * data map, and an optional JSON string under "apps". A rotating id kept in shared preferences
 * then picks the notification slot and the pending intent's request code. Any exception while
 * building the notification is printed and that message is dropped.
 */
package com.obnomex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.aposta.livesport.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Created by getChannelId on its first call on Android O and newer, then reused for the
     * service's lifetime; it stays null on older releases.
     */
    private NotificationChannel notificationChannel;
    /**
     * Set in onCreate; used both to register the channel and to post notifications.
     */
    private NotificationManager notificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            // Sound precedence: the system notification tone, then a sound named in the
            // notification block other than "default". A data "sound" of "0" beats both and leaves
            // the builder with no explicit sound.
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            if (remoteMessage.getNotification() != null) {
                // A notification sound of "default" keeps the system tone, so only other strings
                // replace it, and they are parsed as a Uri as given.
                if (remoteMessage.getNotification().getSound() != null && !remoteMessage.getNotification().getSound().equals("default")) {
                    soundUri = Uri.parse(remoteMessage.getNotification().getSound());
                }
            }
            // check if you want sound in push message
            if (remoteMessage.getData() != null) {
                if (remoteMessage.getData().get("sound") != null) {
                    // Only the exact string "0" silences; any other value, such as "1", leaves the
                    // earlier choice untouched.
                    if (remoteMessage.getData().get("sound").equals("0")) {
                        soundUri = null; // don't play the sound
                    }
                }
            }

            // optional JSON payload
            JSONObject jsonObject = null;
            if (remoteMessage.getData() != null)
                if (remoteMessage.getData().get("apps") != null) {
                    // A malformed "apps" string is ignored instead of failing the message, so the
                    // body falls back to the data "message" field.
                    try {
                        jsonObject = new JSONObject(remoteMessage.getData().get("apps"));
                    } catch (JSONException e) {
                        jsonObject = null;
                    }
                }

            // Title order is the notification title, then data "title", then the app name, so the
            // title is never null after these steps.
            String title = null;
            if (remoteMessage.getNotification() != null) {
                if (remoteMessage.getNotification().getTitle() != null) {
                    title = remoteMessage.getNotification().getTitle();
                }
            }
            if (title == null && remoteMessage.getData() != null)
                if (remoteMessage.getData().get("title") != null) {
                    title = remoteMessage.getData().get("title");
                }
            if (title == null) {
                title = getString(R.string.app_name);
            }

            // Body order is the notification body, then "alert" inside the "apps" JSON, then data
            // "message"; it can stay null, and then no content text is set.
            String message = null;
            if (remoteMessage.getNotification() != null) {
                if (remoteMessage.getNotification().getBody() != null) {
                    message = remoteMessage.getNotification().getBody();
                }
            }
            if (jsonObject != null && message == null) {
                if (jsonObject.has("alert")) {
                    // optString returns the text form of a non-string "alert" value instead of
                    // throwing.
                    message = jsonObject.optString("alert");
                }
            }
            if (message == null && remoteMessage.getData() != null) {
                if (remoteMessage.getData().get("message") != null) {
                    message = remoteMessage.getData().get("message");
                }
            }

            String actionUrl = null;
            // The "acction" value, possibly null, rides on the intent as "pushExtraAction";
            // BaseActivity reads it in onCreate or onNewIntent and acts on it in onResume when it
            // matches a web URL.
            if (remoteMessage.getData() != null)
                actionUrl = remoteMessage.getData().get("acction");


            Intent intent = new Intent(getApplicationContext(), MainActivity.class);

            intent.putExtra("pushExtraAction", actionUrl);

            // notification ids cycle from 1 to 25 per channel
            SharedPreferences preferences = getApplicationContext().getSharedPreferences("PushMessagesNextId", Context.MODE_PRIVATE);
            // The stored value is this message's id, and the following one is saved before
            // posting. For example, a stored 25 gives id 25, its successor 26 wraps to 1, so the
            // next push reuses slot 1.
            int notificationId = preferences.getInt(getChannelId(), 1);
            int nextId = notificationId + 1;
            if (nextId >= 26) {
                nextId = 1;
            }
            // apply writes to disk in the background but updates the in-memory value at once, so a
            // following message in the same process reads the new id.
            preferences.edit().putInt(getChannelId(), nextId).apply();

            // FLAG_ONE_SHOT lets this pending intent fire only once. The notification id as request
            // code and FLAG_UPDATE_CURRENT give each notification's tap its own push's action, and
            // FLAG_IMMUTABLE is the mutability flag that newer releases require.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // On O and newer, getChannelId creates the channel on its first call, before the
            // builder needs it.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), getChannelId());
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setSmallIcon(R.drawable.icon_notification);
            // The notification is removed from the shade when tapped.
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle());

            if (title != null) {
                notificationBuilder.setContentTitle(title);
            }
            if (message != null) {
                notificationBuilder.setContentText(message);
            }
            // On O and newer the channel's settings govern sound, so setSound chiefly affects
            // older releases.
            if (soundUri != null) {
                notificationBuilder.setSound(soundUri);
            }

            notificationBuilder
                    .setColor(getResources().getColor(R.color.colorAccent));

            // Posting with an id that is already showing replaces that notification.
            notificationManager.notify(notificationId, notificationBuilder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns the id under which notifications are posted and the next id is stored. On O and
     * newer it builds the high-importance channel once, with lights and vibration, and registers
     * it; the cached field skips that work on later calls. Older releases have no channels, so the
     * fixed string only serves as the preference key and builder argument.
     */
    private String getChannelId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationChannel != null) {
                return notificationChannel.getId();
            }
            // New - O Push Channel setup
            notificationChannel = new NotificationChannel("arena_channel_01", "General messages",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("");
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
            return notificationChannel.getId();
        } else return "miscellaneous";
    }

    @Override
    public void onNewToken(String s) {
        // Called when the messaging library issues a new token; PushManager takes it for
        // registration.
        super.onNewToken(s);
        PushManager.getInstance().registerToken(s);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetches the current token at each service start, not only when onNewToken reports a
        // change; failed lookups are ignored.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                return;
            }

            // Get new Instance ID token
            if (task.getResult() != null) {
                String token = task.getResult().getToken();
                PushManager.getInstance().registerToken(token);
            }
        });
        // Assigned before any message is handled, because a service's onCreate finishes before
        // onMessageReceived is called.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
