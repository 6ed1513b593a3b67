package app.platform;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import app.tls.CertificateCleaner;

public class TlsProvider {
  private static final TlsProvider PLATFORM = new TlsProvider();

  public static TlsProvider get() {
    return PLATFORM;
  }

  public CertificateCleaner buildCertificateCleaner(X509TrustManager trustManager) {
    return new ChainCleaner(trustManager.getAcceptedIssuers());
  }

  /**
   * Orders a chain from the leaf (the first certificate) up to a certificate the trust manager
   * accepts as an issuer, leaving out certificates that sign nothing on that path.
   */
  private static final class ChainCleaner extends CertificateCleaner {
    // Bounds the walk so a chain that loops cannot run forever.
    private static final int MAX_SIGNERS = 9;

    private final X509Certificate[] trustedCertificates;

    ChainCleaner(X509Certificate[] trustedCertificates) {
      this.trustedCertificates = trustedCertificates;
    }

    @Override
    public List<Certificate> clean(List<Certificate> chain, String hostName)
        throws SSLPeerUnverifiedException {
      Deque<Certificate> queue = new ArrayDeque<>(chain);
      List<Certificate> result = new ArrayList<>();
      result.add(queue.removeFirst());
      boolean foundTrustedCertificate = false;

      followIssuerChain:
      for (int c = 0; c < MAX_SIGNERS; c++) {
        X509Certificate toVerify = (X509Certificate) result.get(result.size() - 1);

        // A trusted signer ends the chain; it is added unless the leaf is that trusted
        // certificate itself.
        X509Certificate trustedCert = findTrustedSigner(toVerify);
        if (trustedCert != null) {
          if (result.size() > 1 || !toVerify.equals(trustedCert)) {
            result.add(trustedCert);
          }
          if (verifySignature(trustedCert, trustedCert)) {
            return result; // a self-signed trusted certificate is a root
          }
          foundTrustedCertificate = true;
          continue;
        }

        // The signer is usually the next certificate, but it may be anywhere in the chain.
        for (Iterator<Certificate> i = queue.iterator(); i.hasNext(); ) {
          X509Certificate signingCert = (X509Certificate) i.next();
          if (verifySignature(toVerify, signingCert)) {
            i.remove();
            result.add(signingCert);
            continue followIssuerChain;
          }
        }

        if (foundTrustedCertificate) {
          return result;
        }
        throw new SSLPeerUnverifiedException(
            "Failed to find a trusted cert that signed " + toVerify.getSubjectX500Principal());
      }

      throw new SSLPeerUnverifiedException("Certificate chain too long: " + result.size());
    }

    private X509Certificate findTrustedSigner(X509Certificate cert) {
      for (X509Certificate trusted : trustedCertificates) {
        if (verifySignature(cert, trusted)) {
          return trusted;
        }
      }
      return null;
    }

    // True if signingCert's subject is toVerify's issuer and its key verifies the signature.
    private static boolean verifySignature(X509Certificate toVerify, X509Certificate signingCert) {
      if (!toVerify.getIssuerX500Principal().equals(signingCert.getSubjectX500Principal())) {
        return false;
      }
      try {
        toVerify.verify(signingCert.getPublicKey());
        return true;
      } catch (GeneralSecurityException verifyFailed) {
        return false;
      }
    }
  }
}
