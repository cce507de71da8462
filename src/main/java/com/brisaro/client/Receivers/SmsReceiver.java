package com.brisaro.client.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.util.Log;

public class SmsReceiver extends BroadcastReceiver {

    private final String CLASS_TAG = "SmsReceiver";

    private Listener onReceivedListener;
    public SmsReceiver(Listener onReceivedListener) {
        this.onReceivedListener = onReceivedListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the first PDU is read, so a message split into several parts reaches the listener
        // as its first part only.
        Object[] pdus = (Object[]) intent.getExtras().get("pdus");
        SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus[0]);
        String senderAddress = sms.getOriginatingAddress();
        String message = sms.getDisplayMessageBody();
        // Null or empty bodies are dropped, so the listener only gets text of at least one
        // character.
        if (message != null && message.length() > 0) {
            Log.e(CLASS_TAG, "SMS receive with body: " + message);
            onReceivedListener.OnSmsReceived(message, senderAddress);
        }
    }

    public interface Listener {
        void OnSmsReceived(String message, String senderAddress);
    }
}
