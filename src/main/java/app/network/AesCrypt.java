/*
 * Decrypts AES-CBC data with a caller-supplied key and IV using zero-byte padding. When the public
 * debug flag is set, it logs the plaintext's length and hex dump.
 */
package app.network;

import android.util.Log;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCrypt {
  /**
   * Turns each byte into two uppercase hex digits, high nibble first. Masking with 0xFF turns a
   * negative byte such as -1 into 255, which gives "FF".
   */
  private static String toHex(byte[] bytes) {
    char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

  public static byte[] decrypt(SecretKeySpec skeySpec, byte[] iv, byte[] encrypted)
      throws GeneralSecurityException {
    byte[] decryptedBytes;
    Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
    cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
    decryptedBytes = cipher.doFinal(encrypted);
    logBytes("decryptedBytes", decryptedBytes);
    return decryptedBytes;
  }

  public static boolean debug = false;

  private static void logBytes(String label, byte[] bytes) {
    if (debug)
      Log.d("AESCrypt", label + "[" + bytes.length + "] [" + toHex(bytes) + "]");
  }
}
