package example.backend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the app's backend, a server that can't be had here: on loopback it answers
 * https://api.example/details with the WebDetails JSON it is given (404 while it has none), and
 * records each device report POSTed to https://backend.example/details. The app's URLs stay as
 * they are: start() routes those two hosts to it through the JVM's default ProxySelector, as an
 * HTTP proxy that OkHttp tunnels https through with CONNECT, and makes the JVM trust its
 * certificate through javax.net.ssl.trustStore.
 */
public class Backend {
    private static final List<String> HOSTS = List.of("api.example", "backend.example");

    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<HttpUrl> reports = new LinkedBlockingQueue<>();
    private volatile String webDetails;

    public void start() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName(HOSTS.get(0))
                .addSubjectAlternativeName(HOSTS.get(1))
                .build();
        trust(certificate);
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build();
        server.useHttps(serverCertificates.sslSocketFactory(), true);
        server.setProtocolNegotiationEnabled(false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }

            @Override
            public MockResponse peek() {
                // Each connection starts with the CONNECT of the tunnel, after which TLS begins.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        server.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(server.getHostName(), server.getPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(HOSTS.contains(uri.getHost()) ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    public void shutdown() throws IOException {
        ProxySelector.setDefault(null);
        server.shutdown();
    }

    /**
     * Sets the WebDetails JSON that api.example serves; null makes the fetch fail.
     */
    public void setWebDetails(String json) {
        webDetails = json;
    }

    /**
     * Waits up to ten seconds for the next device report, given as the URL of its form fields.
     */
    public HttpUrl takeReport() throws InterruptedException {
        return reports.poll(10, TimeUnit.SECONDS);
    }

    private MockResponse answer(RecordedRequest request) {
        if (request.getMethod().equals("CONNECT")) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        String host = request.getHeader("Host");
        if (host.equals("api.example") && request.getMethod().equals("GET")
                && request.getPath().equals("/details") && webDetails != null) {
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(webDetails);
        }
        if (host.equals("backend.example") && request.getMethod().equals("POST")
                && request.getPath().equals("/details")) {
            reports.add(HttpUrl.get("https://backend.example/details?" + request.getBody().readUtf8()));
            return new MockResponse();
        }
        return new MockResponse().setResponseCode(404);
    }

    private static void trust(HeldCertificate certificate) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("backend", certificate.certificate());
        File file = File.createTempFile("backend", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, "backend".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "backend");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }
}
