// Stand-in for the taxi company's backend, which can't be had: REST over HTTPS on :89
// (/api/taxi/), socket.io over TLS on :90 and the telemetry WebSocket on :5917, all on 127.0.0.1.
// It holds its data in memory, seeded from backend-data.json, and answers from what it is sent.
// The app's host names reach it through -Djdk.net.hosts.file (see the README).
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendTaxi {

    private static final String HOST = "127.0.0.1";
    private static final String PASSWORD = "movipdriver";

    public final JSONArray conductores;
    public final JSONArray viajes;
    public final JSONArray mensajes;
    /** Requests made through apprequest, by RequestId. */
    public final Map<String, JSONObject> solicitudes = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    /** Every REST call received: method and path, in order. */
    public final List<String> llamadas = Collections.synchronizedList(new ArrayList<String>());
    /** The arguments of each socket.io "UserData" event. */
    public final List<List<Object>> usuariosSocket = Collections.synchronizedList(new ArrayList<List<Object>>());
    /** Each text frame received by the telemetry server. */
    public final List<String> tramas = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, JSONObject> tokens = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    private int siguienteId = 1000;
    private HttpsServer rest;
    private SocketIOServer socketio;
    private WebSocketServer telemetria;

    public BackendTaxi() throws IOException, JSONException {
        InputStream in = BackendTaxi.class.getResourceAsStream("/backend-data.json");
        JSONObject datos = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        conductores = datos.getJSONArray("drivers");
        viajes = datos.getJSONArray("trips");
        mensajes = datos.getJSONArray("messages");
    }

    public void start() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        rest = HttpsServer.create(new InetSocketAddress(HOST, 89), 0);
        rest.setHttpsConfigurator(new HttpsConfigurator(ssl));
        rest.createContext("/api/taxi/", this::atender);
        rest.start();

        Configuration config = new Configuration();
        config.setHostname(HOST);
        config.setPort(90);
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStore(new FileInputStream(System.getProperty("backend.keystore")));
        config.setKeyStorePassword(PASSWORD);
        config.getSocketConfig().setReuseAddress(true);
        socketio = new SocketIOServer(config);
        socketio.addMultiTypeEventListener("UserData", (client, args, ack) -> {
            List<Object> datos = new ArrayList<>();
            for (int i = 0; i < args.size(); i++) {
                datos.add(args.get(i));
            }
            usuariosSocket.add(datos);
            ack.sendAckData("ok");
        }, Map.class, String.class, String.class);
        socketio.start();

        final CountDownLatch iniciado = new CountDownLatch(1);
        telemetria = new WebSocketServer(new InetSocketAddress(HOST, 5917)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                tramas.add(message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                ex.printStackTrace();
            }

            @Override
            public void onStart() {
                iniciado.countDown();
            }
        };
        telemetria.setReuseAddr(true);
        telemetria.start();
        iniciado.await(10, TimeUnit.SECONDS);
    }

    public void stop() throws InterruptedException {
        rest.stop(0);
        socketio.stop();
        telemetria.stop(1000);
    }

    private void atender(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath().substring("/api/taxi/".length());
        llamadas.add(ex.getRequestMethod() + " " + ruta);
        Map<String, String> p = formulario(new String(leer(ex.getRequestBody()), StandardCharsets.UTF_8));
        p.putAll(formulario(ex.getRequestURI().getRawQuery()));
        int estado = 200;
        Object respuesta;
        try {
            synchronized (this) {
                if (ruta.equals("login")) {
                    respuesta = login(p);
                } else if (ruta.equals("user")) {
                    respuesta = registrar(p);
                } else if (ruta.equals("passremember")) {
                    respuesta = recordar(p);
                } else {
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    JSONObject conductor = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
                    if (conductor == null) {
                        throw new Rechazo(401, "Token no válido");
                    }
                    respuesta = autorizado(ruta, p, conductor);
                }
            }
        } catch (Rechazo r) {
            estado = r.estado;
            respuesta = mensaje(r.getMessage());
        } catch (JSONException e) {
            estado = 500;
            respuesta = mensaje(e.getMessage());
        }
        byte[] cuerpo = respuesta.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(estado, cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }

    private Object autorizado(String ruta, Map<String, String> p, JSONObject conductor) throws JSONException, Rechazo {
        switch (ruta) {
            case "apprequest": {
                String id = String.valueOf(++siguienteId);
                JSONObject s = new JSONObject(p);
                s.put("RequestId", id);
                s.put("Estado", "NUEVO");
                solicitudes.put(id, s);
                return new JSONObject().put("RequestId", id);
            }
            case "confirmTrip":
                return avanzar(p, "ACEPTADO");
            case "onBoard":
                return avanzar(p, "A BORDO");
            case "trips/history":
                return historial(p);
            case "appChat":
                return chat(p);
            case "appSendChat":
                return enviarChat(p);
            default:
                JSONObject dispositivo = buscarDispositivo(ruta);
                if (dispositivo == null) {
                    throw new Rechazo(404, "Recurso no encontrado");
                }
                JSONObject posicion = new JSONObject()
                        .put("Latitude", dispositivo.opt("Latitude") == null ? JSONObject.NULL : dispositivo.get("Latitude"))
                        .put("Longitude", dispositivo.opt("Longitude") == null ? JSONObject.NULL : dispositivo.get("Longitude"));
                return new JSONObject().put("Result", new JSONArray().put(posicion));
        }
    }

    private JSONObject login(Map<String, String> p) throws JSONException, Rechazo {
        JSONObject c = buscarConductor(p.get("Username"));
        if (c == null || !c.optBoolean("Active") || !c.getString("Password").equals(p.get("Password"))) {
            throw new Rechazo(400, "Usuario o contraseña incorrectos");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, c);
        JSONArray devices = new JSONArray();
        JSONArray propios = c.optJSONArray("Device");
        for (int i = 0; propios != null && i < propios.length(); i++) {
            JSONObject d = propios.getJSONObject(i);
            devices.put(new JSONObject().put("Id", d.get("Id")).put("Device_Id", d.get("Device_Id"))
                    .put("Plate", d.get("Plate")).put("TypeGps", d.get("TypeGps")));
        }
        return new JSONObject().put("token", token).put("Id", c.get("Id"))
                .put("FirstName", c.get("FirstName")).put("LastName", c.get("LastName"))
                .put("Picture", c.get("Picture")).put("Puntos", c.get("Puntos")).put("Device", devices);
    }

    private JSONObject registrar(Map<String, String> p) throws JSONException, Rechazo {
        String email = p.get("Email");
        if (buscarConductor(email) != null) {
            throw new Rechazo(400, "El correo ya está registrado");
        }
        JSONObject c = new JSONObject().put("Id", ++siguienteId).put("Username", email).put("Password", "")
                .put("Active", false).put("FirstName", p.get("FirstName")).put("LastName", p.get("LastName"))
                .put("Picture", "").put("Puntos", 0).put("Phone", p.get("Phone"))
                .put("Identification", p.get("Identification")).put("Device", new JSONArray());
        conductores.put(c);
        return new JSONObject().put("Id", c.get("Id")).put("Email", email).put("Active", false);
    }

    private JSONObject recordar(Map<String, String> p) throws JSONException {
        JSONObject c = buscarConductor(p.get("Username"));
        if (c == null) {
            return mensaje("Usuario no encontrado");
        }
        return new JSONObject().put("Result", new JSONObject().put("Email", c.get("Username")));
    }

    private JSONObject avanzar(Map<String, String> p, String estado) throws JSONException, Rechazo {
        JSONObject s = solicitudes.get(p.get("RequestId"));
        if (s == null) {
            throw new Rechazo(400, "Solicitud no encontrada");
        }
        for (Map.Entry<String, String> e : p.entrySet()) {
            s.put(e.getKey(), e.getValue());
        }
        s.put("Estado", estado);
        return new JSONObject().put("RequestId", s.get("RequestId")).put("Estado", estado);
    }

    private JSONObject historial(Map<String, String> p) throws JSONException {
        JSONArray result = new JSONArray();
        String desde = p.get("dateInitial"), hasta = p.get("dateEnd");
        for (int i = 0; i < viajes.length(); i++) {
            JSONObject v = viajes.getJSONObject(i);
            String fecha = v.getString("Date");
            if (v.getString("Device_Id").equals(p.get("devices")) && desde != null && hasta != null
                    && fecha.compareTo(desde) >= 0 && fecha.compareTo(hasta) <= 0) {
                result.put(v);
            }
        }
        return new JSONObject().put("Result", result);
    }

    private JSONObject chat(Map<String, String> p) throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = 0; i < mensajes.length(); i++) {
            JSONObject m = mensajes.getJSONObject(i);
            String id = p.get("miId");
            if (String.valueOf(m.get("origenid")).equals(id) || String.valueOf(m.get("destinoid")).equals(id)) {
                data.put(m);
            }
        }
        return new JSONObject().put("Data", data);
    }

    private JSONObject enviarChat(Map<String, String> p) throws JSONException, Rechazo {
        int origen, destino;
        try {
            origen = Integer.parseInt(p.get("origenid"));
            destino = Integer.parseInt(p.get("destinoid"));
        } catch (NumberFormatException e) {
            throw new Rechazo(400, "Mensaje no válido");
        }
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        formato.setTimeZone(TimeZone.getTimeZone("UTC"));
        int id = ++siguienteId;
        mensajes.put(new JSONObject().put("id", id).put("origenid", origen).put("destinoid", destino)
                .put("textid", p.get("texto")).put("fechareg", formato.format(new Date())).put("typechat", 1));
        return new JSONObject().put("idmessage", id).put("tokentexto", p.get("tokentexto"));
    }

    private JSONObject buscarConductor(String usuario) throws JSONException {
        for (int i = 0; i < conductores.length(); i++) {
            if (conductores.getJSONObject(i).getString("Username").equalsIgnoreCase(usuario)) {
                return conductores.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject buscarDispositivo(String deviceId) throws JSONException {
        for (int i = 0; i < conductores.length(); i++) {
            JSONArray ds = conductores.getJSONObject(i).optJSONArray("Device");
            for (int j = 0; ds != null && j < ds.length(); j++) {
                if (ds.getJSONObject(j).getString("Device_Id").equals(deviceId)) {
                    return ds.getJSONObject(j);
                }
            }
        }
        return null;
    }

    private static JSONObject mensaje(String texto) {
        try {
            return new JSONObject().put("Message", texto);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> formulario(String texto) {
        Map<String, String> p = new HashMap<>();
        if (texto == null || texto.isEmpty()) {
            return p;
        }
        for (String par : texto.split("&")) {
            int i = par.indexOf('=');
            try {
                p.put(URLDecoder.decode(i < 0 ? par : par.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return p;
    }

    private static byte[] leer(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    private static class Rechazo extends Exception {
        final int estado;

        Rechazo(int estado, String mensaje) {
            super(mensaje);
            this.estado = estado;
        }
    }
}
