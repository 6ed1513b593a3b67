/*
 * Encrypts and decrypts Base64 text with AES-CBC using keys derived from the app's package name,
 * and adds SHA-1 and HMAC helpers, URL origin helpers and a cached app token. decrypt and encrypt
 * use the package name padded to 32 bytes and a zero IV, so for the same package name each undoes
 * the other. decryptWithPackageKey instead reads the IV from its input and uses the SHA-1 hex of
 * the package name as the key. getAppToken decrypts a token from Constants once and caches it.
 */
package app.network;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.App;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import util.Constants;
import app.util.Logger;

public class ConfigUtils {
    private static final String TAG = "e";

    /**
     * An empty string, which is what a failed decrypt leaves, counts as unset, so the next
     * getAppToken call tries again.
     */
    private static String cachedToken = null;

    /**
     * The catch rethrows the exception unchanged, so Base64, key and cipher failures all reach the
     * caller.
     */
    public static String decrypt(String data, String packageName) throws Exception {
        try {
            byte[] dataEncrypted = Base64.decode(data, Base64.NO_WRAP);
            // A 32-byte key selects AES-256. For example, a 20-character package name gives 20
            // bytes followed by 12 zero bytes.
            final byte[] k = padKey(packageName, 32);
            final byte[] iv = new byte[16];
            for (int i = 0; i < 16; i++) {
                iv[i] = (byte) 0;
            }
            byte[] dec = aesDecrypt(dataEncrypted, k, iv);
            return new String(dec, "UTF-8");
        } catch (Exception e2) {
            throw e2;
        }
    }

    public static byte[] aesDecrypt(byte[] dataEncrypted, byte[] k, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // The padding must match what aesEncrypt produced. A wrong key or damaged input typically
        // fails in doFinal with BadPaddingException.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
        byte[] dec = cipher.doFinal(dataEncrypted);
        return dec;
    }

    // Expects "base64(iv);base64(data)", keyed by the SHA-1 of the package name
    public static byte[] decryptWithPackageKey(String data) throws NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidKeySpecException, UnsupportedEncodingException {
        // Input that does not split into exactly two parts returns null instead of throwing. split
        // drops trailing empty strings, so "abc;" gives one part.
        String[] values = data.split(";");
        if (values.length != 2) {
            return null;
        }
        // The key source is the 40-character SHA-1 hex string, and padKey keeps only its first 32
        // characters as key bytes.
        byte[] k = padKey(sha1Hex(App.getInstance().getPackageName()), 32);
        byte[] iv = Base64.decode(values[0], Base64.NO_WRAP);
        byte[] dataEncrypted = Base64.decode(values[1], Base64.NO_WRAP);
        return aesDecrypt(dataEncrypted, k, iv);
    }

    public static String encrypt(String data, String packageName) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] dec = data.getBytes("UTF-8");
        byte[] k = padKey(packageName, 32);
        byte[] iv = new byte[16];
        for (int i = 0; i < 16; i++) {
            iv[i] = (byte) 0;
        }
        byte[] enc = aesEncrypt(dec, k, iv);
        return Base64.encodeToString(enc, Base64.NO_WRAP);
    }

    @SuppressLint({"TrulyRandom"})
    public static byte[] aesEncrypt(byte[] dataDecrypted, byte[] k, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
        byte[] enc = cipher.doFinal(dataDecrypted);
        return enc;
    }


    public static String hmacSha1(String data, String key) throws InvalidKeyException, NoSuchAlgorithmException {
        return hmac(data, key, "HmacSHA1");
    }

    /**
     * Masks each digest byte to 0 to 255 and writes it as two lowercase hex digits, adding a
     * leading zero to a single digit, so 10 becomes "0a". The 20-byte digest gives 40 characters.
     * getBytes uses the platform's default charset.
     */
    public static String sha1Hex(String data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        byte[] sha1hash = md.digest(data.getBytes());
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < sha1hash.length; i++) {
            String hex = Integer.toHexString(sha1hash[i] & 255);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            hexString.append(hex.substring(hex.length() - 2));
        }
        return hexString.toString().toLowerCase();
    }

    // Zero-filled buffer of the given size holding the key's UTF-8 bytes, truncated if longer
    public static byte[] padKey(String key, int size) throws UnsupportedEncodingException {
        byte[] k = new byte[size];
        for (int i = 0; i < size; i++) {
            k[i] = (byte) 0;
        }
        // Truncation counts bytes, not characters, so a multibyte character can be split at the
        // size boundary.
        byte[] keyBytes = key.getBytes("UTF-8");
        System.arraycopy(keyBytes, 0, k, 0, Math.min(keyBytes.length, size));
        return k;
    }

    /**
     * Returns the cached token when it is not empty. Otherwise it decrypts
     * Constants.ENCRYPTED_TOKEN with the trimmed package name and caches the result, which is
     * empty if decryption throws.
     */
    public static String getAppToken() {
        if (cachedToken == null || cachedToken.length() < 1) {
            StringBuilder t = new StringBuilder();
            t.append("A")
                    .append("B")
                    .append("C")
                    .append("D")
                    .append("1")
                    .append("2")
                    .append("3");
            Logger.debug(TAG, "t=" + t.toString());
            StringBuilder sb = new StringBuilder();
            try {
                sb.append(decrypt(Constants.ENCRYPTED_TOKEN, App.getInstance().getPackageName().trim()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The log shows only a mask or an empty value, never the token itself.
            Logger.debug(TAG, "tr=" + (sb.length() > 0 ? "***" : ""));
            cachedToken = sb.toString();
        }
        return cachedToken;
    }

    /**
     * The key's UTF-8 bytes become the MAC key for the named algorithm, and the raw MAC comes back
     * as unwrapped Base64. For example, HmacSHA1 gives 20 bytes, which is 28 Base64 characters.
     */
    public static String hmac(String data, String key, String algorithm) throws NoSuchAlgorithmException, InvalidKeyException {
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm);
        Mac mac = Mac.getInstance(algorithm);
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(rawHmac, Base64.NO_WRAP);
    }

    /** The key the app's own data (channel cache, token, links) is encrypted with. */
    public static String getKey() {
        return App.getInstance().getPackageName();
    }

    /** The configured value as it is; the key is the app's, and nothing is decoded. */
    public static String orDefault(String value, String key) {
        return value;
    }

    /** The origin (scheme and host) a URL comes from, sent as its referer. */
    public static String getSource(String url) throws MalformedURLException {
        URL urlObj = new URL(url);
        return urlObj.getProtocol() + "://" + urlObj.getAuthority();
    }

    public static String buildHost(String path, String host) {
        return host + path;
    }

    /** The content server's origin, from the base URL in the settings resource. */
    public static String getDefaultHost() throws MalformedURLException {
        return getSource(App.getContext().getString(R.string.base_url));
    }
}
