/*
 * A token and the three list addresses it opens; LinkFetcher sends token as Authorization and
 * reads vtvUrl, tonghopUrl and diaphuongUrl.
 */
package app.data;

public class TokenData {
    public String token;
    public String token2;
    public String key;
    public String vtvUrl;
    public String tonghopUrl;
    public String diaphuongUrl;
    /** Set when the token was read back from prefs rather than fetched in this process. */
    public boolean cached;
}
