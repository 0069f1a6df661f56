/*
 * Each call builds its own client and opens one WebSocket that sends the given text once.
 */
package com.gallerex.movipdriver.lib;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class EnviarTrama {

    private OkHttpClient client;
    public  void SendTrama(String Mitrama){
        client = new OkHttpClient();

        Request request = new Request.Builder().url("ws://www.telemetry.example:5917").build();
        EchoWebSocketListener listener = new EchoWebSocketListener(Mitrama);
        client.newWebSocket(request, listener);
        // Shutting down the executor lets this client's threads end once the exchange finishes.
        client.dispatcher().executorService().shutdown();

    }
}
