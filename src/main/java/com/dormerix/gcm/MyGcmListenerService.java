/*
 * Turns each incoming GCM message into one system notification. The push switch from notification
 * settings is checked first. The first bundle value with non-empty text is then parsed as a JSON
 * payload. Its notify_for field picks whether review_id or user_id is read. sendNotification
 * builds an intent to a single-review screen or to the user's followers list and posts it. Every
 * notification uses id 0, so a new one replaces the one before it.
 */
package com.dormerix.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.telravo.halp.R;
import com.telravo.halp.notification.NotificationActivity;
import com.telravo.halp.ui.FollowingActivity;
import com.telravo.halp.ui.establishment.SingleReviewNew;

import java.util.Set;

import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        // The ids start empty, so whichever id is not read reaches sendNotification as "".
        String notifyJSON = "";
        String notify_for = "";
        String user_id = "";
        String review_id = "";

        // The push notifications switch of Notification Settings.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(NotificationActivity.PUSH_ENABLED, true))
            return;

        // The loop stops at the first key whose value has text. That value is taken as the whole
        // JSON payload, and any later keys are ignored.
        Set<String> keys = data.keySet();
        for (String key : keys) {
            notifyJSON = data.getString(key, "");
            System.out.println("key & value : " + key + " & " + notifyJSON);

            if(notifyJSON!=null && !notifyJSON.isEmpty())
                break;
        }

        // A message with no usable payload produces no notification.
        if(notifyJSON==null || notifyJSON.isEmpty())
            return;

        try {
            JSONObject notifyObj = new JSONObject(notifyJSON);

            if(notifyObj!=null) {
                // getString throws JSONException when a key is absent, and the catch below then
                // drops the message. For example, {"notify_for":"review","review_id":"42"} takes
                // the review path with "42". Any other notify_for value, such as "follow", needs a
                // user_id field.
                notify_for = notifyObj.getString("notify_for");
                if (notify_for != null && notify_for.equalsIgnoreCase("review")) {
                    review_id = notifyObj.getString("review_id");
                } else {
                    user_id = notifyObj.getString("user_id");
                }
            }

            Log.d(TAG, "From: " + from);
            Log.d(TAG, "title: " + notify_for);
            Log.d(TAG, "content: " + notify_for);

            if (from.startsWith("/topics/")) {}

            sendNotification(notify_for, user_id, review_id);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Create and show a notification for a received review comment or new follower.
     *
     * @param notify_for Notification type received from server ("review" or other).
     */
    private void sendNotification(String notify_for, String user_id, String review_id) {

        String title = "";
        String content = "";

        // The "review" match ignores case here, as in onMessageReceived, so both places choose the
        // same branch.
        Intent intent = null;
        if (notify_for != null && notify_for.equalsIgnoreCase("review")) {
            title = "Review Notification";
            content = "Your review was commented.";
            intent = new Intent(this, SingleReviewNew.class);
            // from_pnf tells the opened screen that it was launched from a push notification.
            intent.putExtra("from_pnf", "PUSH_NOTIFICATION");
            intent.putExtra("review_id", review_id);
        } else {
            title = "Follow Notification";
            content = "Someone following.";
            intent = new Intent(this, FollowingActivity.class);
            intent.putExtra("from_pnf", "PUSH_NOTIFICATION");
            intent.putExtra("user_id", user_id);
            intent.putExtra("followtype", "followers");
            intent.putExtra("self", "yes");
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is always 0. FLAG_UPDATE_CURRENT therefore overwrites the extras of any
        // still-pending intent with this one. FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The vibration pattern waits 100 ms and then vibrates 250 ms. Auto-cancel removes the
        // notification when it is tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.halp_logo_new)
                .setVibrate(new long[]{100, 250})
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // With the fixed id 0, at most one of these notifications is visible at a time.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
