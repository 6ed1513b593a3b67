package app.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TlsTest {
    private static final HostnameChecker CHECKER = HostnameChecker.INSTANCE;

    // tls/certs.pem (EC P-256, made with openssl): leaf CN=www.example.com (SAN DNS www.example.com,
    // *.example.org, IP 127.0.0.1, ::1) signed by "Test Intermediate CA", signed by self-signed
    // "Test Root CA"; an unrelated self-signed "Other CA"; and a self-signed impostor that carries
    // the intermediate's name with another key.
    private X509Certificate leaf, inter, root, other, fake;

    @Before
    public void loadCertificates() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/tls/certs.pem")) {
            List<X509Certificate> certs = new ArrayList<>();
            for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                certs.add((X509Certificate) c);
            }
            leaf = certs.get(0); inter = certs.get(1); root = certs.get(2);
            other = certs.get(3); fake = certs.get(4);
        }
    }

    @Test
    public void verifiesHostsAgainstSubjectAltNames() {
        assertTrue(CHECKER.verifyCertificate("www.example.com", leaf));
        assertTrue(CHECKER.verifyCertificate("WWW.Example.COM", leaf));
        assertTrue(CHECKER.verifyCertificate("cdn.example.org", leaf));
        assertFalse(CHECKER.verifyCertificate("a.cdn.example.org", leaf));
        assertFalse(CHECKER.verifyCertificate("example.org", leaf));
        assertFalse(CHECKER.verifyCertificate("example.com", leaf));
        assertTrue(CHECKER.verifyCertificate("127.0.0.1", leaf));
        // The platform's certificate parser (Conscrypt) writes IPv6 names in their short form.
        assertTrue(CHECKER.verifyCertificate("::1", leaf));
        assertFalse(CHECKER.verifyCertificate("127.0.0.2", leaf));
        // The CN is not a subject alt name and is not consulted.
        assertFalse(CHECKER.verifyCertificate("test root ca", root));

        assertEquals(Arrays.asList("127.0.0.1", "::1", "www.example.com", "*.example.org"),
                HostnameChecker.getSubjectAltNames(leaf));
        assertEquals(Collections.emptyList(), HostnameChecker.getSubjectAltNames(root));
    }

    @Test
    public void verifyReadsTheSessionLeaf() {
        assertTrue(CHECKER.verify("www.example.com", session(new Certificate[]{leaf, inter})));
        assertFalse(CHECKER.verify("www.example.net", session(new Certificate[]{leaf, inter})));
        assertFalse(CHECKER.verify("www.example.com", session(null)));
    }

    @Test
    public void matchHostnameRules() {
        assertTrue(CHECKER.matchHostname("example.com", "Example.COM"));
        assertTrue(CHECKER.matchHostname("example.com.", "example.com"));
        assertFalse(CHECKER.matchHostname("www.example.com", "example.com"));
        assertTrue(CHECKER.matchHostname("www.example.com", "*.example.com"));
        assertFalse(CHECKER.matchHostname("example.com", "*.example.com"));
        assertFalse(CHECKER.matchHostname("a.b.example.com", "*.example.com"));
        for (String bad : new String[]{null, "", ".example.com", "example.com..", "*", "*.",
                "w*.example.com", "*.*.example.com", "www.*.com", "*example.com"}) {
            assertFalse(bad, CHECKER.matchHostname("www.example.com", bad));
        }
        assertFalse(CHECKER.matchHostname(".example.com", "*.example.com"));
        assertFalse(CHECKER.matchHostname("", "example.com"));
    }

    @Test
    public void cleanerOrdersChainUpToTrustedRoot() throws Exception {
        CertificateCleaner cleaner = CertificateCleaner.get(trusting(root));
        List<Certificate> shuffled = Arrays.asList(leaf, other, fake, inter);
        assertEquals(Arrays.asList(leaf, inter, root), cleaner.clean(shuffled, "www.example.com"));
    }

    @Test
    public void cleanerRefusesChainWithoutTrustedCertificate() throws Exception {
        CertificateCleaner cleaner = CertificateCleaner.get(trusting(other));
        try {
            cleaner.clean(Arrays.asList(leaf, inter, root), "www.example.com");
            fail();
        } catch (SSLPeerUnverifiedException expected) {
        }
    }

    private static X509TrustManager trusting(X509Certificate ca) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);
        TrustManagerFactory factory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        return (X509TrustManager) factory.getTrustManagers()[0];
    }

    // A session whose only answer is its peer certificates; null means the peer is unverified.
    private static SSLSession session(Certificate[] peers) {
        return (SSLSession) Proxy.newProxyInstance(TlsTest.class.getClassLoader(),
                new Class<?>[]{SSLSession.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("getPeerCertificates")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    if (peers == null) {
                        throw new SSLPeerUnverifiedException("peer not verified");
                    }
                    return peers;
                });
    }
}
