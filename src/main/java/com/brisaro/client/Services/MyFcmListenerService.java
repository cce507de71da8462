/*
 * Handles push messages whose "message" data field holds a JSON object with a type and a body.
 * "alert" messages become a system notification that opens MainActivity. "data" messages are sent
 * as a local "dataNotification" broadcast while the app is in the foreground; otherwise they
 * become a notification that carries the data to MainActivity. Either kind of notification can be
 * turned off through NotificationOptions stored as JSON in preferences, and every notification
 * also passes an hourly limit kept in the same preferences. Token refresh handling is inherited
 * from MyInstanceIDListenerService.
 */
package com.brisaro.client.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.brisaro.client.MainActivity;
import com.brisaro.client.MyApplication;
import com.brisaro.client.R;
import com.brisaro.client.Utils.BackgroundDetector;
import com.brisaro.client.Utils.NotificationOptions;
import com.brisaro.client.Utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFcmListenerService extends MyInstanceIDListenerService {

    private static final String CLASS_TAG = "GcmListener";

    /**
     * Fetched the first time createNotification runs and reused afterwards.
     */
    private NotificationManager notificationManager;

    private static Object lock = new Object();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        String data = message.getData().get("message");

        Log.e(CLASS_TAG, "From: " + from);
        Log.e(CLASS_TAG, "Message: " + data);
        // Messages without a "message" field are ignored.
        if (data == null) {
            return;
        }
        // A missing type or body field throws a JSONException, which is only printed. Types other
        // than "alert" and "data" are dropped without notice.
        try {
            JSONObject jObject = new JSONObject(data);
            String type = jObject.getString("type");
            String body = jObject.getString("body");
            if (type.equals("alert")) {
                displayAlertNotification(body);
            } else if (type.equals("data")) {
                displayDataNotification(jObject.getString("data"), body);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void displayAlertNotification(String body) {
        Gson gson = new Gson();
        // When the preference is missing, the empty string makes Gson return null, and
        // notifications stay on. Only stored options with enable set to false suppress them.
        NotificationOptions options = gson.fromJson(MyApplication.preferences.getString("alertNotificationOptions", ""), NotificationOptions.class);
        if (options != null && !options.enable) return;

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Tapping opens MainActivity and clears any activities above an existing instance. The
        // PendingIntent can fire only once.
        PendingIntent resultIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        createNotification(body, resultIntent, this);
    }

    private void displayDataNotification(String data, String body) {
        // In the foreground the data goes straight to the UI as a local broadcast. This path
        // bypasses both the options check and the hourly limit.
        if (BackgroundDetector.getInstance().isInForeground()) {
            Intent intent = new Intent("dataNotification");
            intent.putExtra("message", data);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return;
        }

        Gson gson = new Gson();
        NotificationOptions options = gson.fromJson(MyApplication.preferences.getString("dataNotificationOptions", ""), NotificationOptions.class);
        if (options != null && !options.enable) return;

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("notificationData", data);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code is a hash of data, so different payloads normally get distinct
        // PendingIntents. Android ignores extras when it matches PendingIntents, so a shared code
        // could hand back an earlier notificationData.
        PendingIntent resultIntent = PendingIntent.getActivity(this, Util.generateIntegerHash(data), intent,
                PendingIntent.FLAG_ONE_SHOT);
        createNotification(body, resultIntent, this);
    }

    /**
     * Every call is counted, including calls that return false. It allows up to 5 notifications
     * within the current window and refuses after.
     */
    public boolean canShowNewNotification() {
        increaseCountOfNotifications();
        // For example, the sixth call within an hour raises the count to 6 and returns false, and
        // later calls keep counting until the window resets.
        return getCountOfNotifications() <= 5;
    }

    public int getCountOfNotifications() {
        return MyApplication.preferences.getInt("countOfNotifications", 0);
    }

    public void increaseCountOfNotifications() {
        long firstNotificationTime = MyApplication.preferences.getLong("firstNotificationTime", 0);
        // The window is one hour, counted from the first notification in it. A stored
        // time of 0 always starts a new window.
        if (System.currentTimeMillis() - firstNotificationTime > DateUtils.HOUR_IN_MILLIS) {
            // Time and count are reset before the increment below reads the count, so the first
            // call of a new window stores 1.
            MyApplication.preferences.edit().putLong("firstNotificationTime", System.currentTimeMillis()).commit();
            MyApplication.preferences.edit().putInt("countOfNotifications", 0).commit();
        }
        // commit writes synchronously, so the read in canShowNewNotification sees the new count.
        MyApplication.preferences.edit().putInt("countOfNotifications", getCountOfNotifications() + 1).commit();
    }

    public void createNotification(String aMessage, PendingIntent intent, Context context) {
        if (!canShowNewNotification()) return;
        if (this.notificationManager == null) {
            this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "my_channel_01";
            // The channel is created only when it does not exist yet. Android keeps an existing
            // channel's settings, so changing the importance or vibration here would not affect
            // devices where it already exists.
            if (this.notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Framework Channel",
                        NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[] {100, 200, 300, 400, 500, 400, 300, 200, 400 });
                this.notificationManager.createNotificationChannel(mChannel);
            }
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            Intent mIntent = new Intent(context, MainActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentTitle(context.getString(R.string.app_name))
                    .setContentText(aMessage).setSmallIcon(R.drawable.ic_stat_name)
                    .setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true).setContentIntent(intent)
                    .setTicker(aMessage).setStyle(new NotificationCompat.BigTextStyle().bigText(aMessage))
                    .setVibrate(new long[] {100, 200, 300, 400, 500, 400, 300, 200, 400 });
        } else {
            String CHANNEL_ID = "my_channel_01";
            // Below API 26 the channel ID is ignored and high priority is used instead.
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            Intent mIntent = new Intent(context, MainActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentTitle(context.getString(R.string.app_name))
                    .setContentText(aMessage).setSmallIcon(R.drawable.ic_stat_name)
                    .setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true).setContentIntent(intent)
                    .setTicker(aMessage).setStyle(new NotificationCompat.BigTextStyle().bigText(aMessage))
                    .setVibrate(new long[] {100, 200, 300, 400, 500, 400, 300, 200, 400 }).setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        Notification n = builder.build();
        // The fixed ID 0 makes each new notification replace the one still shown, so this service
        // shows at most one at a time.
        this.notificationManager.notify(0, n);
    }
}
