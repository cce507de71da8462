/*
 * Pings the socket with "1" every interval milliseconds from a Timer, the first ping at once, then
 * closes the socket and calls the handler's onClose once the send count passes the limit. The
 * socket and interval must be set before starting.
 */
package com.dravetia;

import com.firebase.tubesock.WebSocket;
import com.firebase.tubesock.WebSocketEventHandler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Represents a WebSocket heartbeat.
 *
 */
class WebSocketHeartbeat {
    int interval;
    int maxAttempts;
    WebSocket socket;
    WebSocketEventHandler handler;

    /**
     * Class constructor.
     *
     * @param handler The WebSocket event handler.
     */
    public WebSocketHeartbeat(WebSocketEventHandler handler) {
        this.handler = handler;
    }

    int attempts;
    Timer timer;

    /**
     * Start WebSocket heartbeat.
     */
    void startHeartbeat() {
        this.attempts = 2;
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                socket.send("1");
                // With maxAttempts 3, the first two sends pass (3<2, 3<3) and the third closes
                // (3<4).
                if (maxAttempts < attempts++) {
                    socket.close();
                    handler.onClose();
                }
            }
        }, 0, interval);
    }
}
