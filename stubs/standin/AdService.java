/*
 * Stand-in for the maker's web services: ad configuration and event reports.
 * The ad configuration lists no ad to show; every event report is accepted.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

final class AdService {

    /** Ads off, and no network in any ad kind's order. */
    static final String NO_AD = "{\"code\":200,\"data\":{\"isopenad\":false,\"closeAppAdResult\":false,"
            + "\"isOreder\":[],\"timesControl\":{\"updatePrecept\":false,\"adNumber\":0}}}";

    private AdService() {
    }

    static void register(HttpServer server) {
        server.createContext("/ad/getOderList", exchange -> {
            StandInServer.params(exchange);
            StandInServer.reply(exchange, 200, NO_AD);
        });
        server.createContext("/api/report", exchange -> {
            StandInServer.params(exchange);
            StandInServer.reply(exchange, 200, "{\"code\":200}");
        });
    }
}
