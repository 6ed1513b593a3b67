/*
 * Declares a step that takes a certificate chain and a host name and returns a certificate list or
 * throws SSLPeerUnverifiedException. get obtains the implementation from TlsProvider for a given
 * trust manager.
 */
package app.tls;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import app.platform.TlsProvider;

public abstract class CertificateCleaner {

  public abstract List<Certificate> clean(List<Certificate> chain, String hostName)
      throws SSLPeerUnverifiedException;

  /**
   * Returns a cleaner for {@code trustManager}.
   */
  public static CertificateCleaner get(X509TrustManager trustManager) {
    return TlsProvider.get().buildCertificateCleaner(trustManager);
  }
}
