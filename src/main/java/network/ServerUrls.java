package network;

/**
 * The address of the chat server, without a trailing slash (e.g. "https://host:port"). It is a
 * setting: the app, or a run against a local server, sets it before the first call.
 */
public final class ServerUrls {
    private static volatile String baseUrl;

    private ServerUrls() {
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }
}
