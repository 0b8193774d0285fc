// Stand-in for the Go tunnel library "golib" (a gomobile binding), which is not available here.
// It keeps the library's log buffer, its VK cookie and its client life cycle; it does no tunnelling.
package golib;

import org.json.JSONObject;

public abstract class Golib {
    private static final StringBuilder LOGS = new StringBuilder();
    static volatile String vkCookie = "";

    static void log(String line) {
        synchronized (LOGS) {
            LOGS.append(line).append('\n');
        }
    }

    public static String getLogs() {
        synchronized (LOGS) {
            return LOGS.toString();
        }
    }

    public static void clearLogs() {
        synchronized (LOGS) {
            LOGS.setLength(0);
        }
    }

    public static void setVKCookie(String cookie) {
        vkCookie = cookie == null ? "" : cookie;
        log(vkCookie.isEmpty() ? "vk: cookie cleared" : "vk: cookie set");
    }

    public static Client newClient(String configJson, Callback cb) throws Exception {
        JSONObject config = new JSONObject(configJson);
        for (String key : new String[]{"server", "password", "client_ip"}) {
            if (config.optString(key).trim().isEmpty()) {
                log("config: missing " + key);
                throw new Exception("config: missing " + key);
            }
        }
        log("client: created for " + config.getString("server"));
        return new Client(config, cb);
    }
}
