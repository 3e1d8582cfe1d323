package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the outside content server, which cannot be had here. It runs on localhost only
 * and speaks the protocol the app's download code speaks (app.download: ServerLink, DownloadRequest,
 * DownloadResponse, GuideDownload, GuideMapDownloader):
 * <ul>
 * <li>POST form {@code tipo=getDownloadInfoGuide} (id, idItem, idUser, install_code, fromDataVersion,
 * toDataVersion): a {@code <respuesta value="true">} with codDescarga, tamDescarga, tamDescargaExtra,
 * tamDescargaCompras, compras and isFullVersion, or {@code value="false"} with the error {@code cod};</li>
 * <li>POST {@code tipo=downloadGuide} (codDescarga, posicion): the guide database from byte posicion on,
 * with the headers cr-response-offset and cr-response-size (cr-response-error for an unknown code);</li>
 * <li>POST {@code tipo=downloadedGuide | downloadedPurchasesGuide | downloadedExtraGuide}: the
 * acknowledgements, recorded in {@link #getAcknowledgements()};</li>
 * <li>POST {@code tipo=urlMapDownload} (idMap): the tile and tile package URL templates (params tileUrl,
 * packageUrl), built from the request's Host header;</li>
 * <li>POST {@code tipo=getDownloadInfoData} (id, idUser, install_code, timestamp, dataVersion): codDescarga and
 * tamDescarga of the server's catalogue when its metadata timestamp is newer than the one asked with, else no
 * params; POST {@code tipo=downloadData} (codDescarga, posicion): the catalogue database, as downloadGuide sends a
 * guide. The catalogue is built from the data folder's catalogue.sql, when it has one;</li>
 * <li>POST {@code tipo=redeemCode} (id, idUser, install_code, code): {@code value="true"} with the code's
 * message for a code given by {@link #addRedeemCode(String, String)}, else {@code value="false"} with cod 1
 * (not valid on this server);</li>
 * <li>GET {@code /tiles/<map>/<z>/<x>/<y>}: one tile image (404 when the map has none);
 * GET {@code /pkg/<map>/<z>/<l>/<t>/<w>/<h>}: a tile package, an SQLite file with the tables tiles and
 * tilesInfo for the rectangle.</li>
 * </ul>
 * The guides and maps are built from sample data kept as SQL text in the data folder (guide_ID.sql,
 * map_ID.sql) with the sqlite3 program; codes, sizes and offsets are computed from the built files.
 * Hooks let a run show what a real network or server may do: {@link #cutNextDownloadAfter(int)},
 * {@link #failNextTiles(int)} and {@link #offerPackages(boolean)}. {@link #main(String[])} runs it alone: {@code ContentServer [port] [dataDir]}.
 */
public class ContentServer {

    private final File dataDir;
    private final File workDir;
    private final HttpServer server;
    /** Download code to built guide file. */
    private final Map<String, File> downloads = Collections.synchronizedMap(new HashMap<String, File>());
    private final List<String> acknowledgements = Collections.synchronizedList(new ArrayList<String>());
    private final List<Long> offsets = Collections.synchronizedList(new ArrayList<Long>());
    /** Redeemable code to the message its redemption answers. */
    private final Map<String, String> codes = Collections.synchronizedMap(new HashMap<String, String>());
    private volatile int cutAfter = -1;
    private volatile int failingTiles = 0;
    private volatile boolean packages = true;

    public ContentServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        this.workDir = Files.createTempDirectory("contentserver").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ContentServer s = new ContentServer(new File(args.length > 1 ? args[1] : "stubs/data"),
                args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        s.start();
        System.out.println("content server stand-in on http://localhost:" + s.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The next guide download sends only this many bytes and then drops the connection. */
    public void cutNextDownloadAfter(int bytes) {
        cutAfter = bytes;
    }

    /** The next n tile or package requests are answered with HTTP 500. */
    public void failNextTiles(int n) {
        failingTiles = n;
    }

    /** Whether urlMapDownload offers the tile package URL (a server may offer single tiles only). */
    public void offerPackages(boolean offer) {
        packages = offer;
    }

    /** A code this server redeems, answering with its message. */
    public void addRedeemCode(String code, String message) {
        codes.put(code, message);
    }

    /** The acknowledgements received, each as "tipo:codDescarga". */
    public List<String> getAcknowledgements() {
        synchronized (acknowledgements) {
            return new ArrayList<>(acknowledgements);
        }
    }

    /** The posicion of each guide download request, in order. */
    public List<Long> getDownloadOffsets() {
        synchronized (offsets) {
            return new ArrayList<>(offsets);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.contains("/tiles/")) {
                serveTile(ex, path.substring(path.indexOf("/tiles/") + 7).split("/"));
            } else if ("GET".equals(ex.getRequestMethod()) && path.contains("/pkg/")) {
                servePackage(ex, path.substring(path.indexOf("/pkg/") + 5).split("/"));
            } else {
                Map<String, String> p = readForm(ex);
                String tipo = p.getOrDefault("tipo", "");
                switch (tipo) {
                    case "getDownloadInfoGuide":
                        downloadInfo(ex, p);
                        break;
                    case "getDownloadInfoData":
                        catalogueInfo(ex, p);
                        break;
                    case "downloadGuide":
                    case "downloadData":
                        downloadGuide(ex, p);
                        break;
                    case "downloadedGuide":
                    case "downloadedPurchasesGuide":
                    case "downloadedExtraGuide":
                        acknowledge(ex, tipo, p);
                        break;
                    case "urlMapDownload":
                        mapUrls(ex, p);
                        break;
                    case "redeemCode":
                        redeem(ex, p);
                        break;
                    default:
                        answer(ex, false, "cod", "1");
                }
            }
        } catch (ConnectionDropped e) {
            // leaves the exchange unfinished: the server closes the connection without ending the body
            throw e;
        } catch (RuntimeException | IOException e) {
            if (ex.getResponseCode() == -1) {
                ex.sendResponseHeaders(500, -1);
            }
        }
        ex.close();
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            body = body.isEmpty() ? query : body + "&" + query;
        }
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    /** Answers a text request: {@code <respuesta value="..."><param id=".." value=".."/>...</respuesta>}. */
    private static void answer(HttpExchange ex, boolean ok, String... params) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<respuesta value=\"")
                .append(ok).append("\">");
        for (int i = 0; i + 1 < params.length; i += 2) {
            sb.append("<param id=\"").append(params[i]).append("\" value=\"")
                    .append(params[i + 1].replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append("\"/>");
        }
        sb.append("</respuesta>");
        byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.getResponseHeaders().set("Set-Cookie", "session=" + Integer.toHexString(ex.getRemoteAddress().getPort()) + "; Path=/");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    /** Builds (once) the SQLite file of a sample SQL text; null when there is no such sample. */
    private synchronized File build(String name) throws IOException {
        File sql = new File(dataDir, name + ".sql");
        File db = new File(workDir, name + ".db");
        if (!db.exists() && sql.exists()) {
            sqlite(db, new String(Files.readAllBytes(sql.toPath()), StandardCharsets.UTF_8));
        }
        return db.exists() ? db : null;
    }

    /** Runs SQL on a database file with the sqlite3 program and returns what it prints. */
    private static String sqlite(File db, String sql) throws IOException {
        Process p = new ProcessBuilder("sqlite3", "-batch", db.getAbsolutePath()).redirectErrorStream(true).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(sql.getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) {
                throw new IOException("sqlite3 failed: " + out);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return out.trim();
    }

    private static String metadata(File guide, String key) throws IOException {
        return sqlite(guide, "SELECT value FROM metadata WHERE id = '" + key.replace("'", "''") + "';");
    }

    private static String code(String item, File f) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] d = md.digest(Files.readAllBytes(f.toPath()));
            StringBuilder sb = new StringBuilder(item).append('-');
            for (int i = 0; i < 6; i++) {
                sb.append(String.format("%02x", d[i]));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private void downloadInfo(HttpExchange ex, Map<String, String> p) throws IOException {
        String item = p.getOrDefault("idItem", "");
        File guide = item.matches("\\d+") ? build("guide_" + item) : null;
        if (guide == null) {
            // cod 2: no such guide on this server
            answer(ex, false, "cod", "2");
            return;
        }
        String code = code(item, guide);
        downloads.put(code, guide);
        String map = metadata(guide, "map");
        File mapDb = map.matches("\\d+") ? build("map_" + map) : null;
        String extra = mapDb != null ? sqlite(mapDb, "SELECT COALESCE(SUM(LENGTH(image)), 0) FROM tiles;") : "-1";
        String version = metadata(guide, "dataVersion");
        // only whole guides are kept here, so any version asked for is answered with the full one
        answer(ex, true, "codDescarga", code, "tamDescarga", String.valueOf(guide.length()), "tamDescargaExtra", extra,
                "tamDescargaCompras", "0", "compras", "", "isFullVersion", "true",
                "dataVersion", version.isEmpty() ? "1" : version);
    }

    private void catalogueInfo(HttpExchange ex, Map<String, String> p) throws IOException {
        File catalogue = build("catalogue");
        String timestamp = catalogue != null ? metadata(catalogue, "timestamp") : "";
        if (timestamp.isEmpty() || Long.parseLong(timestamp) <= Long.parseLong(p.getOrDefault("timestamp", "0"))) {
            answer(ex, true);
            return;
        }
        String code = code("catalogue", catalogue);
        downloads.put(code, catalogue);
        answer(ex, true, "codDescarga", code, "tamDescarga", String.valueOf(catalogue.length()));
    }

    private void downloadGuide(HttpExchange ex, Map<String, String> p) throws IOException {
        File guide = downloads.get(p.getOrDefault("codDescarga", ""));
        if (guide == null) {
            ex.getResponseHeaders().set("cr-response-error", "3");
            ex.sendResponseHeaders(200, -1);
            return;
        }
        long offset = Math.min(Long.parseLong(p.getOrDefault("posicion", "0")), guide.length());
        offsets.add(offset);
        long remaining = guide.length() - offset;
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("cr-response-offset", String.valueOf(offset));
        ex.getResponseHeaders().set("cr-response-size", String.valueOf(remaining));
        int cut = cutAfter;
        cutAfter = -1;
        // a cut answer goes chunked, so the client sees the body end before its last chunk
        ex.sendResponseHeaders(200, remaining == 0 ? -1 : cut >= 0 ? 0 : remaining);
        try (RandomAccessFile f = new RandomAccessFile(guide, "r")) {
            f.seek(offset);
            OutputStream out = ex.getResponseBody();
            byte[] b = new byte[4096];
            long left = cut >= 0 ? Math.min(cut, remaining) : remaining;
            int n;
            while (left > 0 && (n = f.read(b, 0, (int) Math.min(b.length, left))) > 0) {
                out.write(b, 0, n);
                left -= n;
            }
            out.flush();
        }
        if (cut >= 0) {
            // drops the connection in the middle of the body, as a lost network does
            throw new ConnectionDropped();
        }
    }

    private void acknowledge(HttpExchange ex, String tipo, Map<String, String> p) throws IOException {
        String code = p.getOrDefault("codDescarga", "");
        if (!downloads.containsKey(code)) {
            answer(ex, false, "cod", "3");
            return;
        }
        acknowledgements.add(tipo + ":" + code);
        answer(ex, true);
    }

    private void redeem(HttpExchange ex, Map<String, String> p) throws IOException {
        String message = codes.get(p.getOrDefault("code", ""));
        if (message == null) {
            answer(ex, false, "cod", "1");
            return;
        }
        answer(ex, true, "message", message);
    }

    private void mapUrls(HttpExchange ex, Map<String, String> p) throws IOException {
        String map = p.getOrDefault("idMap", "");
        if (!map.matches("\\d+") || build("map_" + map) == null) {
            answer(ex, false, "cod", "4");
            return;
        }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        String tiles = base + "/tiles/" + map + "/$z/$x/$y";
        if (packages) {
            answer(ex, true, "tileUrl", tiles, "packageUrl", base + "/pkg/" + map + "/$z/$l/$t/$w/$h");
        } else {
            answer(ex, true, "tileUrl", tiles);
        }
    }

    private boolean failTile(HttpExchange ex) throws IOException {
        if (failingTiles > 0) {
            failingTiles--;
            ex.sendResponseHeaders(500, -1);
            return true;
        }
        return false;
    }

    private void serveTile(HttpExchange ex, String[] s) throws IOException {
        if (failTile(ex)) {
            return;
        }
        File map = s.length == 4 && s[0].matches("\\d+") ? build("map_" + s[0]) : null;
        String hex = map == null ? "" : sqlite(map, String.format("SELECT hex(image) FROM tiles WHERE tileZoom = %d AND tileX = %d AND tileY = %d;",
                Integer.parseInt(s[1]), Integer.parseInt(s[2]), Integer.parseInt(s[3])));
        if (hex.isEmpty()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = unhex(hex);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    /**
     * A tile package: the tiles of the rectangle (zoom z, columns l..l+w-1, rows t..t+h-1) in a new SQLite
     * file, keyed as app.geometry.TileMath.tileKey keys them (zoom in bits 56 and up, x in 28-55, y in 0-27).
     */
    private void servePackage(HttpExchange ex, String[] s) throws IOException {
        if (failTile(ex)) {
            return;
        }
        File map = s.length == 6 && s[0].matches("\\d+") ? build("map_" + s[0]) : null;
        if (map == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        int z = Integer.parseInt(s[1]), l = Integer.parseInt(s[2]), t = Integer.parseInt(s[3]);
        int w = Integer.parseInt(s[4]), h = Integer.parseInt(s[5]);
        File pkg = File.createTempFile("pkg", ".db", workDir);
        pkg.delete();
        String where = String.format("tileZoom = %d AND tileX >= %d AND tileX < %d AND tileY >= %d AND tileY < %d", z, l, l + w, t, t + h);
        String key = "((tileZoom << 56) | (tileX << 28) | tileY)";
        sqlite(pkg, "CREATE TABLE tiles (tileKey INTEGER PRIMARY KEY, image BLOB);\n"
                + "CREATE TABLE tilesInfo (tileKey INTEGER, tileZoom INTEGER, tileY INTEGER, tileX INTEGER, size INTEGER, "
                + "retainCount INTEGER, isNullData BOOL, PRIMARY KEY (tileZoom, tileY, tileX));\n"
                + "ATTACH DATABASE '" + map.getAbsolutePath() + "' AS src;\n"
                + "INSERT INTO tiles SELECT " + key + ", image FROM src.tiles WHERE " + where + ";\n"
                + "INSERT INTO tilesInfo SELECT " + key + ", tileZoom, tileY, tileX, LENGTH(image), 0, 0 FROM src.tiles WHERE " + where + ";\n");
        byte[] body = Files.readAllBytes(pkg.toPath());
        pkg.delete();
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    private static class ConnectionDropped extends RuntimeException {
    }

    private static byte[] unhex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
