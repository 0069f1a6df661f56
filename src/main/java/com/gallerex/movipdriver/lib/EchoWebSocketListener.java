/*
 * Sends one text message over a WebSocket as soon as it opens, then closes it normally; any
 * replies, closing notices and failures are only logged.
 */
package com.gallerex.movipdriver.lib;

import android.util.Log;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class EchoWebSocketListener extends WebSocketListener {

    private static final int NORMAL_CLOSURE_STATUS = 1000;
    private String Mitrama = "";
    public EchoWebSocketListener(String trama){
        this.Mitrama = trama;
    }
    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        webSocket.send(Mitrama);
        // close queues the close frame behind the message already enqueued, so the text still goes
        // out first.
        webSocket.close(NORMAL_CLOSURE_STATUS, "Goodbye !");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        Log.d("MI APP","Receiving : " + text);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        Log.d("MI APP","Receiving  bytes: " + bytes.hex());
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        Log.d("MI APP","Closing : " + code + " / " + reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // A failure is only logged; nothing is resent.
        Log.d("MI APP","Error : " + t.getMessage());
    }
}
