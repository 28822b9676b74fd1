// Stand-in server for the HTTP back ends the app calls (chat app server, IM relay, media upload/download, group
// dissolution, emergency contacts, conference calls): plain JDK com.sun.net.httpserver, state in memory, seed from seed.json.
//
// Adding a back end: write ONE class in its own file in this package that implements StubServer.BackEnd, and in its
// install(server) add routes with server.route("GET", "/path/*/more", call -> ...) ('*' matches one path segment, the
// matched segments are call.arg(0), call.arg(1) ...; the route with the most literal segments wins). Answer with
// Reply.ok(result) / Reply.fail(code, msg) for the app server's envelope {code,msg,result}, Reply.json(...) for raw JSON,
// Reply.bytes(...) for anything else; throw new Fail(code, msg) anywhere to answer an envelope error. The shared state is
// server.state(). Then register the class by adding one line `new YourBackEnd(),` to the list in backEnds() below.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer {

    private static BackEnd[] backEnds() {
        return new BackEnd[]{
                new Relay(),
                new AuthApi(),
                new ConfigApi(),
                new OrganizationApi(),
                new StaffApi(),
                new Presence(),
                new GroupApi(),
                new FriendApi(),
                new ConversationApi(),
                new PinApi(),
                new MediaApi(),
                new ConferenceApi(),
                new GroupDissolutionApi(),
                new EmergencyContactApi(),
                new LicenceServer(),
                new DocumentStore(),
                new ITFeedbackApi(),
                new AppStoreApi(),
                new UexImApi(),
                new EmmApi(),
        };
    }

    public interface BackEnd {
        void install(StubServer server);
    }

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;
        final int literals;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = split(pattern);
            this.handler = handler;
            int n = 0;
            for (String s : segments) if (!s.equals("*")) n++;
            this.literals = n;
        }

        List<String> match(String method, String[] path) {
            if (!this.method.equals(method) || path.length != segments.length) return null;
            List<String> args = new ArrayList<>();
            for (int i = 0; i < path.length; i++) {
                if (segments[i].equals("*")) args.add(path[i]);
                else if (!segments[i].equals(path[i])) return null;
            }
            return args;
        }
    }

    /** The TLS key and self-signed certificate (CN and SAN 127.0.0.1) of the https listener, password "standin". */
    public static final String KEYSTORE = "/standin-tls.p12";
    public static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService executor;
    private final State state;
    private final List<Route> routes = new ArrayList<>();
    private volatile boolean running = true;

    private StubServer(int port, int httpsPort) throws IOException {
        state = State.load();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
        // the same routes over https: the app uploads media to "https://" + the media token's server
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(true)));
        https.setExecutor(executor);
        https.createContext("/", this::dispatch);
        for (BackEnd backEnd : backEnds()) backEnd.install(this);
    }

    private static SSLContext tls(boolean server) throws IOException {
        try (java.io.InputStream in = StubServer.class.getResourceAsStream(KEYSTORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            if (server) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, KEYSTORE_PASSWORD);
                context.init(kmf.getKeyManagers(), null, null);
            } else {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keys);
                context.init(null, tmf.getTrustManagers(), null);
            }
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * One handshake with the https listener at its start: the JDK's TLS sets up its tables now, with the JDK's own
     * security providers, so that a provider put in front of them later (Robolectric's Conscrypt, in a test that starts
     * the server before the test body) does not break the handshakes that follow.
     */
    private void handshakeOnce() throws IOException {
        try (SSLSocket socket = (SSLSocket) tls(false).getSocketFactory().createSocket("127.0.0.1", httpsPort())) {
            socket.startHandshake();
        }
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port), with its https listener on a free port. */
    public static StubServer start(int port) throws IOException {
        return start(port, 0);
    }

    public static StubServer start(int port, int httpsPort) throws IOException {
        StubServer server = new StubServer(port, httpsPort);
        server.http.start();
        server.https.start();
        server.handshakeOnce();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    public boolean running() {
        return running;
    }

    /** Base URL of this server, e.g. http://127.0.0.1:8080 (the app server's paths and the relay hang under it). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        running = false;
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
        synchronized (state) {
            state.notifyAll();
        }
    }

    public State state() {
        return state;
    }

    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) parts.add(s);
        return parts.toArray(new String[0]);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String[] path = split(exchange.getRequestURI().getRawPath());
            for (int i = 0; i < path.length; i++) path[i] = java.net.URLDecoder.decode(path[i], "UTF-8");
            Route best = null;
            List<String> bestArgs = null;
            for (Route route : routes) {
                List<String> args = route.match(exchange.getRequestMethod(), path);
                if (args != null && (best == null || route.literals > best.literals)) {
                    best = route;
                    bestArgs = args;
                }
            }
            if (best == null) {
                reply = Reply.status(404, "no such endpoint");
            } else {
                byte[] body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = in.readAllBytes();
                }
                Call call = new Call(this, exchange, bestArgs, body);
                try {
                    synchronized (state) {
                        reply = best.handler.handle(call);
                    }
                } catch (Fail fail) {
                    reply = Reply.fail(fail.code, fail.getMessage(), fail.result);
                }
                // handlers that wait (the relay's long poll) answer with a deferred reply
                if (reply instanceof Reply.Deferred) reply = ((Reply.Deferred) reply).await();
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, String.valueOf(e));
        }
        reply.headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** Arguments: [port, default 8080] [https port, default 8443]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        StubServer server = start(port, httpsPort);
        System.out.println("stand-in server listening on " + server.baseUrl() + " and https://127.0.0.1:" + server.httpsPort());
    }
}
