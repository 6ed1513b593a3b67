/*
 * Verifies that a TLS peer's leaf certificate was issued for the host being connected to, using
 * only its Subject Alternative Names. An IP-literal host is compared against the IP entries. Any
 * other host is checked against the DNS entries through matchHostname, which accepts exact names
 * and a single leading wildcard label. The class holds no state, so the one shared INSTANCE serves
 * every caller.
 */
package app.tls;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import app.util.IpAddressUtils;

public final class HostnameChecker implements HostnameVerifier {
    public static final HostnameChecker INSTANCE = new HostnameChecker();

    private HostnameChecker() {
    }

    /**
     * Returns the IP address names followed by the DNS names among the Subject Alternative Names of
     * {@code certificate}. If the subjectAltNames extension is empty or unavailable, this returns an empty list.
     */
    public static List<String> getSubjectAltNames(X509Certificate certificate) {
        List<String> altIpaNames = getSubjectAltNamesOfType(certificate, 7);
        List<String> altDnsNames = getSubjectAltNamesOfType(certificate, 2);
        List<String> result = new ArrayList<>(altIpaNames.size() + altDnsNames.size());
        result.addAll(altIpaNames);
        result.addAll(altDnsNames);
        return result;
    }

    /**
     * Each entry from getSubjectAlternativeNames is a list holding an Integer type tag and a
     * value. Entries that are too short, or have a null tag or value, are skipped. A parsing error
     * yields an empty list, which makes the verify methods return false.
     */
    private static List<String> getSubjectAltNamesOfType(X509Certificate certificate, int type) {
        List<String> result = new ArrayList<>();
        try {
            Collection<?> subjectAltNames = certificate.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                return Collections.emptyList();
            }
            for (Object o : subjectAltNames) {
                List<?> entry = (List<?>) o;
                if (entry == null || entry.size() < 2) {
                    continue;
                }
                Integer altNameType = (Integer) entry.get(0);
                if (altNameType == null) {
                    continue;
                }
                if (altNameType == type) {
                    String altName = (String) entry.get(1);
                    if (altName != null) {
                        result.add(altName);
                    }
                }
            }
            return result;
        } catch (CertificateParsingException e) {
            return Collections.emptyList();
        }
    }

    private boolean verifyDnsNames(String host, X509Certificate certificate) {
        // matchHostname lowercases only the pattern, so the host is lowercased here to keep the
        // comparison case-insensitive.
        host = host.toLowerCase(Locale.US);
        List<String> altNames = getSubjectAltNamesOfType(certificate, 2);
        for (String altName : altNames) {
            if (matchHostname(host, altName)) {
                return true;
            }
        }
        return false;
    }

    private boolean verifyIpAddresses(String host, X509Certificate certificate) {
        List<String> altNames = getSubjectAltNamesOfType(certificate, 7);
        for (int i = 0, size = altNames.size(); i < size; i++) {
            // IP names are compared as whole strings ignoring case, so the host and the
            // certificate must write the address in the same textual form.
            if (host.equalsIgnoreCase(altNames.get(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean verifyCertificate(String host, X509Certificate certificate) {
        return IpAddressUtils.isIpAddress(host)
                ? verifyIpAddresses(host, certificate)
                : verifyDnsNames(host, certificate);
    }

    /**
     * Returns {@code true} if {@code hostname} is a match for {@code pattern}.
     * The pattern is compared case-insensitively; a leading {@code "*."} wildcard matches exactly one label.
     */
    public boolean matchHostname(String hostname, String pattern) {
        if (hostname == null || hostname.length() == 0 || hostname.startsWith(".")
                || hostname.endsWith("..")) {
            // no hostname to match
            return false;
        }
        if (pattern == null || pattern.length() == 0 || pattern.startsWith(".")
                || pattern.endsWith("..")) {
            // no pattern to match against
            return false;
        }
        // A final dot is appended to each side that lacks one, so a name with its trailing root
        // dot and the same name without it compare equal.
        if (!hostname.endsWith(".")) {
            hostname += ".";
        }
        if (!pattern.endsWith(".")) {
            pattern += '.';
        }
        pattern = pattern.toLowerCase(Locale.US);
        if (!pattern.contains("*")) {
            // just compare hostname to pattern
            return (hostname.equals(pattern));
        }

        // Only a single leading "*." wildcard is supported
        if (!pattern.startsWith("*.") || pattern.indexOf('*', 1) != -1) {
            return false;
        }

        if (hostname.length() < pattern.length()) {
            return false;
        }
        // A bare * pattern arrives here as *. and is refused, since after stripping it would match
        // every single-label host.
        if ("*.".equals(pattern)) {
            return false;
        }

        // For example, pattern *.example.com becomes .example.com. here, and host a.example.com
        // has become a.example.com., which ends with it.
        pattern = pattern.substring(1); // strip the leading '*'
        if (!hostname.endsWith(pattern)) {
            return false;
        }

        // The part before the matched suffix must not contain a dot, so the wildcard
        // covers one label only
        int remainingPortionLength = hostname.length() - pattern.length();
        if (remainingPortionLength <= 0) {
            return true;
        }
        // The search covers only the part before the suffix. For a.example.com. the remaining
        // length is 1 and no dot is found, so it matches. For b.a.example.com. the length is 3 and
        // a dot sits at index 1, so it does not.
        int lastDotIndex = hostname.lastIndexOf('.', remainingPortionLength - 1);
        return lastDotIndex == -1;
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            // The first peer certificate is the server's own. An unverified peer raises
            // SSLPeerUnverifiedException, a subclass of SSLException, and is refused.
            Certificate[] certificates = session.getPeerCertificates();
            return verifyCertificate(host, (X509Certificate) certificates[0]);
        } catch (SSLException e) {
            return false;
        }
    }
}
