// Stand-in for the tunnel client of the Go tunnel library "golib", which is not available here:
// it reports the library's states and asks for a captcha, but moves no packets.
package golib;

import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;

public class Client {
    private final JSONObject config;
    private final Callback cb;
    private final CountDownLatch stopped = new CountDownLatch(1);

    Client(JSONObject config, Callback cb) {
        this.config = config;
        this.cb = cb;
    }

    /** Blocks until stop(). */
    public void run(long fd) throws Exception {
        Golib.log("client: run on fd " + fd);
        cb.onState(1, "");
        String links = config.optString("vk_links").trim();
        if (!links.isEmpty() && Golib.vkCookie.isEmpty()) {
            String first = links.split("[,\\s]+")[0];
            Golib.log("captcha: asked for " + first);
            String token = cb.solveCaptcha(first);
            if (token == null || token.isEmpty()) {
                Golib.log("captcha: no answer");
                cb.onState(0, "Капча не решена");
                return;
            }
            Golib.log("captcha: solved");
        }
        Golib.log("client: connected to " + config.getString("server"));
        cb.onState(5, "");
        stopped.await();
    }

    public void stop() {
        Golib.log("client: stopped");
        stopped.countDown();
        cb.onState(0, "");
    }
}
