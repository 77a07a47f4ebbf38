/*
 * Stand-in for the maker's web services: ad configuration and event reports.
 * The ad configuration answers as for a free user: ads on, the CSJ network (sdktype 3) for the
 * splash and the interstitial. The CSJ stand-in has no ad, so every load answers "no ad" through
 * the caller's error callback and the splash goes on. Every event report is accepted.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

final class AdService {

    /** Ads on; the splash waits one second for CSJ before it goes on. */
    static final String FREE_USER = "{\"code\":200,\"data\":{\"isopenad\":true,\"closeAppAdResult\":true,"
            + "\"isOreder\":[{\"adtype\":\"FullScreen\",\"data\":[{\"sdktype\":3,\"wait\":1}]},"
            + "{\"adtype\":\"Interstitial\",\"data\":[{\"sdktype\":3,\"wait\":1}]}],"
            + "\"timesControl\":{\"updatePrecept\":false,\"adNumber\":0}}}";

    private AdService() {
    }

    static void register(HttpServer server) {
        server.createContext("/ad/getOderList", exchange -> {
            StandInServer.params(exchange);
            StandInServer.reply(exchange, 200, FREE_USER);
        });
        server.createContext("/api/report", exchange -> {
            StandInServer.params(exchange);
            StandInServer.reply(exchange, 200, "{\"code\":200}");
        });
    }
}
