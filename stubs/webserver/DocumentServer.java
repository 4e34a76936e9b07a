// Stand-in for the maker's web server (app info, firmware files, voice lists, window-robot firmware), which
// can't be had here. It serves the files of one folder by the request's path, whatever host the app names, and
// answers 404 for what the folder doesn't hold, so the app's own fallbacks run. The folder is the setting
// documentserver.folder (default stubs/webserver/documents). Serving is okhttp's MockWebServer: one server is the
// JVM's http proxy, the other its https proxy, which opens the CONNECT tunnel and shows each host a certificate
// of its name (from the CONNECT) signed by a root of its own (okhttp-tls) that the JVM is made to trust.
package webserver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509ExtendedKeyManager;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public final class DocumentServer extends Dispatcher {
    public static final String FOLDER = "documentserver.folder";
    private static boolean started;
    /** The host that the tunnel being opened on this thread leads to. */
    private static final ThreadLocal<String> TUNNEL_HOST = new ThreadLocal<>();
    private final boolean tunnel;

    private DocumentServer(boolean tunnel) {
        this.tunnel = tunnel;
    }

    /** Starts the stand-in once per JVM on free ports of this machine and points the JVM's web proxies at it. */
    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (started) return;
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).build();
        MockWebServer http = new MockWebServer();
        MockWebServer https = new MockWebServer();
        http.setDispatcher(new DocumentServer(false));
        https.setDispatcher(new DocumentServer(true));
        https.useHttps(hostCertificates(root), true);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http.start(loopback, 0);
        https.start(loopback, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(https.getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(root.certificate()).build().sslSocketFactory());
        started = true;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        if ("CONNECT".equals(request.getMethod())) {
            TUNNEL_HOST.set(request.getRequestLine().split("[ :]")[1]);
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        // a proxy gets the whole URL (http) or the path alone (in the https tunnel)
        String path = URI.create(request.getRequestLine().split(" ")[1]).getPath();
        File file = new File(System.getProperty(FOLDER, "stubs/webserver/documents"), path);
        try {
            if (file.isFile()) return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
        return new MockResponse().setResponseCode(404);
    }

    @Override
    public MockResponse peek() {
        // every connection to the https proxy starts with CONNECT and turns to TLS after it
        return tunnel ? new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END) : super.peek();
    }

    /** TLS for the tunnel: the certificate names the host of the CONNECT that opened it (same thread). */
    private static javax.net.ssl.SSLSocketFactory hostCertificates(HeldCertificate root) throws GeneralSecurityException {
        Map<String, HeldCertificate> hosts = new ConcurrentHashMap<>();
        X509ExtendedKeyManager keys = new X509ExtendedKeyManager() {
            HeldCertificate host(String name) {
                return hosts.computeIfAbsent(name, n -> new HeldCertificate.Builder().addSubjectAlternativeName(n).signedBy(root).build());
            }

            @Override
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return "EC".equals(keyType) ? TUNNEL_HOST.get() : null;
            }

            @Override
            public X509Certificate[] getCertificateChain(String alias) {
                return new X509Certificate[] {host(alias).certificate(), root.certificate()};
            }

            @Override
            public PrivateKey getPrivateKey(String alias) {
                return host(alias).keyPair().getPrivate();
            }

            @Override
            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return null;
            }

            @Override
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return null;
            }

            @Override
            public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                return null;
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(new KeyManager[] {keys}, null, null);
        return context.getSocketFactory();
    }
}
