/*
 * Turns an incoming SMS broadcast into one text and one sender address and passes them to the
 * listener given at construction. The body is built from every PDU in the intent, and the sender
 * is read from the last one parsed. The listener is called only when the joined body is non-empty.
 */
package com.brisaro.client.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.util.Log;

public class SmsReceiver extends BroadcastReceiver {

    private final String CLASS_TAG = "SmsReceiver";

    /**
     * Called once per received broadcast with the joined body and the sender, and only for a
     * non-empty body.
     */
    private Listener onReceivedListener;
    public SmsReceiver(Listener onReceivedListener) {
        this.onReceivedListener = onReceivedListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A message split into several parts comes as one PDU a part: their bodies are joined.
        Object[] pdus = (Object[]) intent.getExtras().get("pdus");
        SmsMessage sms = null;
        StringBuilder body = new StringBuilder();
        for (Object pdu : pdus) {
            sms = SmsMessage.createFromPdu((byte[]) pdu);
            body.append(sms.getDisplayMessageBody());
        }
        // All parts of one message come from the same sender, so reading it from the last parsed
        // PDU is enough.
        String senderAddress = sms.getOriginatingAddress();
        String message = body.toString();
        // A body whose parts are all blank has length 0 and skips the listener.
        if (message != null && message.length() > 0) {
            Log.e(CLASS_TAG, "SMS receive with body: " + message);
            onReceivedListener.OnSmsReceived(message, senderAddress);
        }
    }

    public interface Listener {
        void OnSmsReceived(String message, String senderAddress);
    }
}
