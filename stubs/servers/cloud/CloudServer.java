/*
 * Stand-in for the vendor cloud backend (users.cn-host.example, media.cn-host.example, the CDN's
 * app/*.json on cdn.example and the guide video on download.vendor.example): one HTTPS server on 127.0.0.1:443 that routes by Host. Its data is
 * cloud-data.json beside this file; the routes are in CloudDispatcher.
 *
 * The app reaches it only through settings: -Djdk.net.hosts.file=stubs/servers/hosts maps the
 * names to 127.0.0.1, and start() makes a certificate for them with a new root and sets
 * javax.net.ssl.trustStore (a PKCS12 file holding that root) before the app's first HTTPS call.
 *
 * Run on its own: mvn -B -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=cloud.CloudServer [-Dexec.args="<data file> <pc port>"]
 * It prints the root certificate's PEM file, e.g. for
 *   curl --cacert <pem> --resolve cdn.example:443:127.0.0.1 https://cdn.example/app/upgrade.json
 */
package cloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;

import okhttp3.Protocol;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Serves the app's cloud and CDN requests over HTTPS on port 443 of the loopback interface,
 * handing every request to a CloudDispatcher built from the JSON data file. start() must run
 * before the app's first HTTPS call. installTrust() makes one certificate authority per process,
 * writes it to a PKCS12 trust store and a PEM file in a temporary folder, and points the
 * javax.net.ssl trust-store properties at them. serverCertificate() then signs a certificate
 * covering every name in HOST_NAMES plus the loopback address. The server speaks HTTP/1.1 only,
 * and setPcPort fills a template variable in the dispatcher's data.
 */
public class CloudServer {

    public static final int PORT = 443;
    public static final String DEFAULT_DATA_FILE = "stubs/servers/cloud/cloud-data.json";
    public static final String TRUST_STORE_PASSWORD = "changeit";

    /** Host names the certificate is made for (prod and "-int" builds, the CDN, the guide video's host). */
    static final String[] HOST_NAMES = {
            "users.cn-host.example", "media.cn-host.example",
            "users-int.cn-host.example", "media-int.cn-host.example",
            "cdn.example", "download.vendor.example", "localhost"
    };

    private static HeldCertificate sRoot;
    private static File sTrustStore;
    private static File sRootPem;

    private final CloudDispatcher mDispatcher;
    private MockWebServer mServer;

    public CloudServer() throws IOException {
        this(new File(DEFAULT_DATA_FILE), null);
    }

    /**
     * @param dataFile the JSON data (users, plans, products, CDN files)
     * @param filesDir where the media files are served from; null makes a temporary folder. A
     *                 media item whose file is missing gets a small sample file there.
     */
    public CloudServer(File dataFile, File filesDir) throws IOException {
        String json = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        if (filesDir == null) {
            filesDir = Files.createTempDirectory("cloud-stand-in-files").toFile();
        }
        mDispatcher = new CloudDispatcher(json, filesDir);
    }

    /**
     * The PC stand-in's port, written into every "${stub.pc.port}" of the device lists.
     */
    public CloudServer setPcPort(int port) {
        mDispatcher.setVariable("stub.pc.port", String.valueOf(port));
        return this;
    }

    public void start() throws IOException {
        installTrust();
        HeldCertificate serverCertificate = serverCertificate();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(serverCertificate, sRoot.certificate())
                .build();
        mServer = new MockWebServer();
        mServer.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        mServer.useHttps(serverCertificates.sslSocketFactory(), false);
        mServer.setDispatcher(mDispatcher);
        mServer.start(InetAddress.getByName("127.0.0.1"), PORT);
    }

    public void shutdown() throws IOException {
        if (mServer != null) {
            mServer.shutdown();
            mServer = null;
        }
    }

    /** The live data and the test hooks (markPaid, user lookups). */
    public CloudDispatcher data() {
        return mDispatcher;
    }

    /** PEM of the root certificate, for clients outside this JVM. */
    public static File getRootPem() {
        return sRootPem;
    }

    /**
     * One root per process. Its PKCS12 trust store becomes javax.net.ssl.trustStore; the JDK
     * reads that property whenever a trust manager is made (every OkHttpClient of the app), and
     * when the default SSLContext is first made (HttpsURLConnection), so this must run before the
     * first HTTPS call.
     */
    private static synchronized void installTrust() throws IOException {
        if (sRoot == null) {
            sRoot = new HeldCertificate.Builder()
                    .certificateAuthority(0)
                    .commonName("Cloud stand-in root")
                    .validityInterval(System.currentTimeMillis() - 86_400_000L,
                            System.currentTimeMillis() + 30L * 86_400_000L)
                    .build();
            File dir = Files.createTempDirectory("cloud-stand-in-trust").toFile();
            sTrustStore = new File(dir, "truststore.p12");
            sRootPem = new File(dir, "root.pem");
            try (OutputStream out = new FileOutputStream(sTrustStore)) {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(null, null);
                store.setCertificateEntry("cloud-stand-in-root", sRoot.certificate());
                store.store(out, TRUST_STORE_PASSWORD.toCharArray());
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            Files.write(sRootPem.toPath(), sRoot.certificatePem().getBytes(StandardCharsets.US_ASCII));
        }
        System.setProperty("javax.net.ssl.trustStore", sTrustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static HeldCertificate serverCertificate() {
        HeldCertificate.Builder builder = new HeldCertificate.Builder()
                .signedBy(sRoot)
                .commonName("cloud stand-in")
                .validityInterval(System.currentTimeMillis() - 86_400_000L,
                        System.currentTimeMillis() + 30L * 86_400_000L);
        for (String host : HOST_NAMES) {
            builder.addSubjectAlternativeName(host);
        }
        builder.addSubjectAlternativeName("127.0.0.1");
        return builder.build();
    }

    public static void main(String[] args) throws Exception {
        File dataFile = new File(args.length > 0 ? args[0] : DEFAULT_DATA_FILE);
        CloudServer server = new CloudServer(dataFile, null);
        if (args.length > 1) {
            server.setPcPort(Integer.parseInt(args[1]));
        }
        server.start();
        System.out.println("cloud stand-in on https://127.0.0.1:" + PORT + " (data " + dataFile
                + "); root certificate: " + getRootPem());
        Thread.currentThread().join();
    }
}
