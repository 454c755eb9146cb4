/*
 * Stand-in for the station's web site and streaming server, which can't be had here. One HTTP
 * server on a loopback port answers for every host and port the app names: the app reaches it
 * through the JVM's proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=<its port>).
 * It serves stations2.xml, links2.xml and the images from the files beside it, streams each
 * station at its bit rate while walking through its playlist (playlists/<user>.txt), answers
 * /rpc/<user>/streaminfo.get with the title now playing, the bit rate and the open stream
 * connections, and answers 404 to anything else. The same answers go out over TLS, to https
 * addresses, through a second port that takes the proxy's CONNECT (https.proxyHost=127.0.0.1,
 * https.proxyPort=<tunnel port>); its certificate, for the site's host, is made at start by the
 * JDK's keytool, and tls() gives a client what trusts it.
 *
 * Start: java stubs/site/StationSite.java [port] [data folder]   (defaults: 8089, stubs/site)
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StationSite {

    /** One station: its stream address, bit rate, playlist and open stream connections. */
    static class Station {
        String user;
        String streamAddress;
        int bitrate;
        List<Integer> lengths = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        AtomicInteger listeners = new AtomicInteger();

        /** The playlist runs round from the moment the site started. */
        String titleAt(long secondsOnAir) {
            long total = 0;
            for (int length : lengths) {
                total += length;
            }
            long at = secondsOnAir % total;
            for (int i = 0; i < lengths.size(); i++) {
                if (at < lengths.get(i)) {
                    return titles.get(i);
                }
                at -= lengths.get(i);
            }
            return titles.get(0);
        }
    }

    /** The host that the app reaches over https. */
    static final String SECURE_HOST = "sp.radio-station.example";
    private final HttpServer server;
    private final HttpsServer secureServer;
    private final ServerSocket tunnel;
    private final SSLContext tls;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final File dataFolder;
    private final long startedAt = System.currentTimeMillis();
    private final Map<String, Station> byStream = new HashMap<>();
    private final Map<String, Station> byUser = new HashMap<>();

    public StationSite(int port, File dataFolder) throws Exception {
        this.dataFolder = dataFolder;
        NodeList radios = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(dataFolder, "stations2.xml")).getElementsByTagName("radio");
        for (int i = 0; i < radios.getLength(); i++) {
            Element radio = (Element) radios.item(i);
            Station station = new Station();
            station.user = radio.getElementsByTagName("user").item(0).getTextContent().trim();
            String url = radio.getElementsByTagName("url").item(0).getTextContent().trim().split(";")[0];
            station.streamAddress = address(URI.create(url));
            List<String> lines = Files.readAllLines(new File(dataFolder, "playlists/" + station.user + ".txt").toPath());
            lines.removeIf(line -> line.startsWith("#") || line.isBlank());
            station.bitrate = Integer.parseInt(lines.get(0).trim());
            for (String line : lines.subList(1, lines.size())) {
                String[] parts = line.split("\t", 2);
                station.lengths.add(Integer.parseInt(parts[0]));
                station.titles.add(parts[1]);
            }
            byStream.put(station.streamAddress, station);
            byUser.put(station.user, station);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(workers);
        server.start();
        tls = makeTls();
        secureServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        secureServer.createContext("/", this::handle);
        secureServer.setExecutor(workers);
        secureServer.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        workers.execute(this::acceptTunnels);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public int tunnelPort() {
        return tunnel.getLocalPort();
    }

    /** Serves the site's certificate and trusts it. */
    public SSLContext tls() {
        return tls;
    }

    public void stop() {
        server.stop(0);
        secureServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static SSLContext makeTls() throws Exception {
        File keys = new File(Files.createTempDirectory("site").toFile(), "site.p12");
        char[] password = "stand-in".toCharArray();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "stand-in",
                "-alias", "site", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=" + SECURE_HOST,
                "-ext", "SAN=dns:" + SECURE_HOST).redirectErrorStream(true).start();
        String said = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool: " + said);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(store, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        trustManagers.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    /** Each CONNECT is answered, then its bytes go both ways between the client and the https server. */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                workers.execute(() -> connect(client));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void connect(Socket client) {
        try (client; Socket site = new Socket(InetAddress.getLoopbackAddress(), secureServer.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            // the CONNECT request ends with an empty line
            for (int ends = 0; ends < 4; ) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                ends = b == "\r\n\r\n".charAt(ends) ? ends + 1 : (b == '\r' ? 1 : 0);
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            workers.execute(() -> {
                try {
                    site.getInputStream().transferTo(client.getOutputStream());
                } catch (IOException closed) {
                    // either side went away
                }
            });
            in.transferTo(site.getOutputStream());
        } catch (IOException closed) {
            // either side went away
        }
    }

    /** Host, port and path: what tells one stream from another. */
    private static String address(URI uri) {
        int port = uri.getPort() == -1 ? 80 : uri.getPort();
        return uri.getHost() + ":" + port + uri.getPath();
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        if (uri.getHost() == null) {
            // asked directly rather than through the proxy setting
            uri = URI.create("http://" + exchange.getRequestHeaders().getFirst("Host") + uri);
        }
        String path = uri.getPath();
        Station stream = byStream.get(address(uri));
        String[] rpc = path.split("/");
        try {
            if (stream != null) {
                stream(exchange, stream);
            } else if (uri.getPort() == 2199 && rpc.length == 4 && rpc[1].equals("rpc")
                    && rpc[3].equals("streaminfo.get") && byUser.containsKey(rpc[2])) {
                Station station = byUser.get(rpc[2]);
                send(exchange, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<streaminfo><item>"
                        + "<rawmeta>" + escape(station.titleAt(secondsOnAir())) + "</rawmeta>"
                        + "<bitrate>" + station.bitrate + "</bitrate>"
                        + "<listeners>" + station.listeners.get() + "</listeners>"
                        + "</item></streaminfo>\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/mobile-app/stations2.xml") || path.equals("/mobile-app/links2.xml")) {
                sendFile(exchange, new File(dataFolder, path.substring("/mobile-app/".length())), "text/xml");
            } else if (path.startsWith("/mobile-app/images/") && path.endsWith(".png")) {
                sendFile(exchange, new File(dataFolder, "images/" + new File(path).getName()), "image/png");
            } else {
                send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private long secondsOnAir() {
        return (System.currentTimeMillis() - startedAt) / 1000;
    }

    /** Sends the station's bytes at its bit rate, a quarter second at a time, until the client closes. */
    private void stream(HttpExchange exchange, Station station) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(station.bitrate));
        exchange.sendResponseHeaders(200, 0);
        byte[] quarterSecond = new byte[station.bitrate * 1000 / 8 / 4];
        station.listeners.incrementAndGet();
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(quarterSecond);
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException closed) {
            // the listener went away
        } finally {
            station.listeners.decrementAndGet();
        }
    }

    private void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File data = new File(args.length > 1 ? args[1] : "stubs/site");
        StationSite site = new StationSite(port, data);
        System.out.println("Station site stand-in on 127.0.0.1:" + site.port()
                + "; point clients at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + site.port()
                + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + site.tunnelPort());
    }
}
