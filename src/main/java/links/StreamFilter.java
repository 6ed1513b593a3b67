/*
 * Matches resource URLs against a trimmed pattern by substring and keeps the matching URL.
 */
package links;

/**
 * One filter of a stream-source page (parsedMethod 8): it waits for the first loaded resource URL
 * that contains its pattern and keeps that URL as its result.
 */
public class StreamFilter {
    private final String pattern;
    private String result;

    public StreamFilter(String pattern) {
        // Trimmed once here, so a pattern of " m3u8 " matches a URL such as /live/a.m3u8?t=1; a
        // null pattern throws.
        this.pattern = pattern.trim();
    }

    /** True while no URL has matched. */
    public boolean isPending() {
        return result == null;
    }

    public String getResult() {
        return result;
    }

    /** Keeps the URL as the result when it contains the pattern; says whether it did. */
    public boolean tryMatch(String url) {
        // A pattern that is blank after trimming never matches, so its filter stays pending; a
        // later matching URL replaces an earlier result, because pending is not checked here.
        if (url != null && pattern.length() > 0 && url.contains(pattern)) {
            result = url;
            return true;
        }
        return false;
    }
}
