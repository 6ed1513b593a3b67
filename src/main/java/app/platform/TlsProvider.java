/*
 * One shared instance builds chain cleaners. Each wraps okhttp's CertificateChainCleaner, built
 * over the trust manager's accepted issuers, behind the app's CertificateCleaner interface.
 */
package app.platform;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import app.tls.CertificateCleaner;
import okhttp3.internal.tls.CertificateChainCleaner;

public class TlsProvider {
  private static final TlsProvider PLATFORM = new TlsProvider();

  public static TlsProvider get() {
    return PLATFORM;
  }

  /**
   * Orders a chain from the leaf up to a certificate the trust manager accepts as an issuer, as
   * okhttp's chain cleaner over those issuers does.
   */
  public CertificateCleaner buildCertificateCleaner(X509TrustManager trustManager) {
    // The accepted issuers are fetched once, when the cleaner is built, not on each clean.
    final CertificateChainCleaner cleaner =
        CertificateChainCleaner.get(trustManager.getAcceptedIssuers());
    return new CertificateCleaner() {
      @Override
      public List<Certificate> clean(List<Certificate> chain, String hostName)
          throws SSLPeerUnverifiedException {
        return cleaner.clean(chain, hostName);
      }
    };
  }
}
