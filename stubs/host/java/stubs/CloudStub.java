/*
 * Serves the bound devices, product files and firmware registered through its public methods over
 * HTTP on a loopback port that the system picks. start must run before address, because address
 * reads the port from the bound server. Every request goes through handle, which routes it by path
 * and turns any thrown exception into a 500 reply carrying the exception text.
 */
package stubs;

import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the cloud's openapi service: a plain HTTP server on 127.0.0.1 with a free port.
 * It holds the bound devices, product files and firmware given to it and answers
 * GET app/bindings, GET app/datapoint?product_key=, POST app/ota/v4.1/update_and_check/&lt;did&gt;
 * and GET of the firmware URLs it hands out. Errors carry an error_code of GizWifiErrorCode.
 */
public class CloudStub {
    private final List<String[]> devices = new CopyOnWriteArrayList<>();
    private final Map<String, String> products = new ConcurrentHashMap<>();
    private final List<Object[]> firmwares = new CopyOnWriteArrayList<>();
    private volatile String lastOtaRequest;
    private HttpServer server;

    public CloudStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /**
     * host:port, the SDK's openapi setting.
     */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void bindDevice(String did, String mac, String productKey) {
        devices.add(new String[]{did, mac, productKey});
    }

    public void addProduct(String productKey, String productJson) {
        products.put(productKey, productJson);
    }

    /**
     * type is 1 for module firmware, 2 for MCU firmware.
     */
    public void addFirmware(String productKey, int type, String softVer, byte[] data) {
        firmwares.add(new Object[]{productKey, type, softVer, data});
    }

    /**
     * The body of the last update_and_check request.
     */
    public String lastOtaRequest() {
        return lastOtaRequest;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            if (path.equals("/app/bindings")) {
                JSONArray list = new JSONArray();
                for (String[] device : devices) {
                    list.put(new JSONObject().put("did", device[0]).put("mac", device[1]).put("product_key", device[2]));
                }
                reply(exchange, 200, new JSONObject().put("devices", list).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/app/datapoint") && query != null && query.startsWith("product_key=")) {
                String product = products.get(query.substring("product_key=".length()));
                if (product == null) {
                    error(exchange, GizWifiErrorCode.GIZ_SDK_OTHERWISE, "product not found");
                } else {
                    reply(exchange, 200, product.getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/app/ota/v4.1/update_and_check/") && exchange.getRequestMethod().equals("POST")) {
                lastOtaRequest = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                updateAndCheck(exchange, path.substring(path.lastIndexOf('/') + 1), new JSONObject(lastOtaRequest));
            } else if (path.startsWith("/firmware/")) {
                int index = Integer.parseInt(path.substring("/firmware/".length()));
                if (index < firmwares.size()) {
                    reply(exchange, 200, (byte[]) firmwares.get(index)[3]);
                } else {
                    reply(exchange, 404, new byte[0]);
                }
            } else {
                reply(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The newest firmware of the device's product and type above the asked soft_version.
     */
    private void updateAndCheck(HttpExchange exchange, String did, JSONObject request) throws Exception {
        String productKey = null;
        for (String[] device : devices) {
            if (device[0].equals(did)) productKey = device[2];
        }
        if (productKey == null) {
            error(exchange, GizWifiErrorCode.GIZ_OPENAPI_DEVICE_NOT_FOUND, "device not found");
            return;
        }
        String softVer = request.getString("soft_version");
        int best = -1;
        for (int i = 0; i < firmwares.size(); i++) {
            Object[] firmware = firmwares.get(i);
            String ver = (String) firmware[2];
            if (firmware[0].equals(productKey) && (int) firmware[1] == request.getInt("type") && newer(ver, softVer)
                    && (best == -1 || newer(ver, (String) firmwares.get(best)[2]))) {
                best = i;
            }
        }
        if (best == -1) {
            error(exchange, GizWifiErrorCode.GIZ_OPENAPI_FIRMWARE_NOT_FOUND, "no newer firmware");
            return;
        }
        JSONObject result = new JSONObject()
                .put("downloadUrl", "http://" + address() + "/firmware/" + best)
                .put("softVer", firmwares.get(best)[2]);
        reply(exchange, 200, result.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean newer(String ver, String than) {
        // A longer version string always counts as newer, and strings of equal length compare by
        // character, so "0102" is newer than "0101" and "100" is newer than "99".
        return ver.length() != than.length() ? ver.length() > than.length() : ver.compareTo(than) > 0;
    }

    private static void error(HttpExchange exchange, GizWifiErrorCode code, String message) throws Exception {
        JSONObject body = new JSONObject().put("error_code", code.getResult()).put("error_message", message);
        reply(exchange, 400, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // HttpServer reads a length of -1 as meaning no body follows, and the empty 404 replies
        // rely on this.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        return out.toByteArray();
    }
}
