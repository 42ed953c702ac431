// Stand-in for the area server, whose address the app does not hold: serves the area catalogue, each area's
// descriptor and each 1-degree patch (a tar with "dem3" and "peak"), all built from the synthetic terrain of
// terrain.json (a base height and a few named mountains).
package areas.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class AreasServer {

    /** Samples per side of a dem3 patch (3 arc-seconds, edges shared with the neighbours). */
    private static final int DEM3_SIZE = 1201;
    private static final double KM_PER_DEGREE = 111.32;

    private final JSONObject terrain;
    private final Map<String, byte[]> patches = new ConcurrentHashMap<>();

    AreasServer(JSONObject terrain) {
        this.terrain = terrain;
    }

    /**
     * Starts the server on 127.0.0.1:port (0 picks a free port) with the terrain of the file named by the system
     * property areas.server.terrain, or stubs/areas-server/terrain.json.
     */
    public static HttpServer start(int port) throws IOException {
        String file = System.getProperty("areas.server.terrain", "stubs/areas-server/terrain.json");
        AreasServer areas;
        try {
            areas = new AreasServer(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("bad terrain file " + file, e);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", areas::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "areas-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("areas server on http://127.0.0.1:" + server.getAddress().getPort() + "/areas");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
            }
            String base = "http://" + host;
            String[] parts = exchange.getRequestURI().getPath().split("/");
            if (parts.length == 2 && parts[1].equals("areas")) {
                JSONArray list = new JSONArray();
                JSONArray areas = terrain.getJSONArray("areas");
                for (int i = 0; i < areas.length(); i++) {
                    list.put(describe(areas.getJSONObject(i), base));
                }
                send(exchange, 200, "application/json", list.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (parts.length == 3 && parts[1].equals("areas")) {
                JSONObject area = findArea(parts[2]);
                if (area != null) {
                    JSONObject descriptor = describe(area, base);
                    JSONArray list = new JSONArray();
                    JSONArray tiles = area.getJSONArray("tiles");
                    for (int i = 0; i < tiles.length(); i++) {
                        list.put(new JSONObject().put("id", tiles.getString(i))
                                .put("url", base + "/patches/" + tiles.getString(i)));
                    }
                    descriptor.put("patches", list);
                    send(exchange, 200, "application/json", descriptor.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            if (parts.length == 3 && parts[1].equals("patches") && isKnownTile(parts[2])) {
                send(exchange, 200, "application/x-tar", patch(parts[2]));
                return;
            }
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject findArea(String id) throws JSONException {
        JSONArray areas = terrain.getJSONArray("areas");
        for (int i = 0; i < areas.length(); i++) {
            if (areas.getJSONObject(i).getString("id").equals(id)) {
                return areas.getJSONObject(i);
            }
        }
        return null;
    }

    private boolean isKnownTile(String tile) throws JSONException {
        JSONArray areas = terrain.getJSONArray("areas");
        for (int i = 0; i < areas.length(); i++) {
            JSONArray tiles = areas.getJSONObject(i).getJSONArray("tiles");
            for (int j = 0; j < tiles.length(); j++) {
                if (tiles.getString(j).equals(tile)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The catalogue entry of an area; its size is that of its patch tars, in MB. */
    private JSONObject describe(JSONObject area, String base) throws JSONException, IOException {
        JSONArray tiles = area.getJSONArray("tiles");
        long bytes = 0;
        for (int i = 0; i < tiles.length(); i++) {
            bytes += patch(tiles.getString(i)).length;
        }
        return new JSONObject()
                .put("id", area.getString("id"))
                .put("name", area.getString("name"))
                .put("size", (float) (bytes / 1e6))
                .put("url", base + "/areas/" + area.getString("id"))
                .put("description", area.getString("description"))
                .put("metadata", area.getJSONArray("metadata"))
                .put("version", area.getInt("version"));
    }

    /** The tar of a tile: "dem3" and "peak", made once and kept. */
    private byte[] patch(String tile) throws JSONException, IOException {
        byte[] tar = patches.get(tile);
        if (tar == null) {
            tar = buildPatch(tile);
            patches.put(tile, tar);
        }
        return tar;
    }

    private byte[] buildPatch(String tile) throws JSONException, IOException {
        int lat = Integer.parseInt(tile.substring(1, 3)) * (tile.charAt(0) == 'S' ? -1 : 1);
        int lon = Integer.parseInt(tile.substring(4, 7)) * (tile.charAt(3) == 'W' ? -1 : 1);
        JSONArray mountains = terrain.getJSONArray("mountains");
        double base = terrain.getDouble("baseHeight");
        double[][] shapes = new double[mountains.length()][];
        for (int i = 0; i < shapes.length; i++) {
            JSONObject m = mountains.getJSONObject(i);
            shapes[i] = new double[] {m.getDouble("lat"), m.getDouble("lon"), m.getDouble("height"), m.getDouble("radius")};
        }
        ByteBuffer dem = ByteBuffer.allocate(DEM3_SIZE * DEM3_SIZE * 2);
        for (int row = 0; row < DEM3_SIZE; row++) {
            double pointLat = lat + 1 - row / (double) (DEM3_SIZE - 1);
            for (int col = 0; col < DEM3_SIZE; col++) {
                double pointLon = lon + col / (double) (DEM3_SIZE - 1);
                dem.putShort((short) Math.round(elevation(base, shapes, pointLat, pointLon)));
            }
        }
        StringBuilder peaks = new StringBuilder();
        for (int i = 0; i < mountains.length(); i++) {
            JSONObject m = mountains.getJSONObject(i);
            if (Math.floor(m.getDouble("lat")) == lat && Math.floor(m.getDouble("lon")) == lon) {
                peaks.append(new JSONObject().put("name", m.getString("name")).put("lat", m.getDouble("lat"))
                        .put("lon", m.getDouble("lon")).put("ele", m.getInt("height"))
                        .putOpt("local_name", m.optString("local_name", null)).putOpt("name_en", m.optString("name_en", null)))
                        .append('\n');
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            addEntry(tar, "dem3", dem.array());
            addEntry(tar, "peak", peaks.toString().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static void addEntry(TarArchiveOutputStream tar, String name, byte[] data) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(data.length);
        tar.putArchiveEntry(entry);
        tar.write(data);
        tar.closeArchiveEntry();
    }

    /**
     * Metres at a point: the base height, or where higher the smooth cone of a mountain {lat, lon, height, radius
     * in km}, which falls from its height at the summit to the base height at its radius.
     */
    private static double elevation(double base, double[][] mountains, double lat, double lon) {
        double result = base;
        for (double[] m : mountains) {
            double dy = (lat - m[0]) * KM_PER_DEGREE;
            double dx = (lon - m[1]) * KM_PER_DEGREE * Math.cos(Math.toRadians(m[0]));
            double t = Math.sqrt(dx * dx + dy * dy) / m[3];
            if (t < 1) {
                result = Math.max(result, base + (m[2] - base) * (1 - t) * (1 - t) * (1 + 2 * t));
            }
        }
        return result;
    }
}
