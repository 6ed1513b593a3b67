/*
 * Writes JSON test documents, built from single-quoted templates, under a folder served at URL.
 * put turns the quotes into double quotes through json, creating parent directories as needed.
 * metadata, list, channel, stream and page assemble the pieces, and their addresses point back to
 * the same server. Texts are not escaped, so names must not contain apostrophes.
 */
package testutil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes a test's own content server files; single quotes in the texts stand for double quotes. */
public final class Served {
    public static final String URL = "http://localhost:18089/";

    private Served() {}

    public static void put(File root, String path, String text) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json(text).getBytes(StandardCharsets.UTF_8));
    }

    public static String json(String text) {
        return text.replace('\'', '"');
    }

    /** Metadata whose list is list.json and whose token is token.json. */
    public static String metadata(String updateTime, String more) {
        return "{'channelUpdatedTime':'" + updateTime + "','showSoccerMatches':true,'channelUrl':'" + URL
                + "list.json','tokenUrls':[{'name':'fpt','value':'" + URL + "token.json'}]" + more + "}";
    }

    public static String list(String... channels) {
        return "{'channels':[" + String.join(",", channels) + "]}";
    }

    /**
     * more is spliced after showName and must be empty or start with a comma; the icon is URL plus
     * id plus ".png".
     */
    public static String channel(String id, String name, String category, int categoryId, String more, String... links) {
        return "{'id':'" + id + "','name':'" + name + "','icon':'" + URL + id + ".png','category':'" + category
                + "','categoryId':" + categoryId + ",'showName':true" + more + ",'links':[" + String.join(",", links) + "]}";
    }

    public static String stream(String id) {
        return "{'type':'stream','parsedMethod':0,'data':'" + URL + id + ".m3u8'}";
    }

    /**
     * data is used as given, with no URL prefix, unlike stream.
     */
    public static String page(int method, String data, String more) {
        return "{'type':'page','parsedMethod':" + method + ",'data':'" + data + "'" + more + "}";
    }
}
