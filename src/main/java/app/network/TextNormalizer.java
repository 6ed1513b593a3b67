/*
 * Lowercases the text, splits letters from their marks with NFD, strips the marks, and then maps đ
 * to d, since NFD does not split đ. For example, "Thời sự" becomes "thoi su".
 */
package app.network;

import java.text.Normalizer;
import java.util.Locale;

/** Folds Vietnamese text for searching: lower case, marks dropped, đ as d. */
public class TextNormalizer {
    public static String normalize(String text) {
        if (text == null) return null;
        String decomposed = Normalizer.normalize(text.toLowerCase(Locale.US), Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}+", "").replace('đ', 'd');
    }
}
