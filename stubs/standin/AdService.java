/*
 * Stand-in for the maker's web services: ad configuration and event reports.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

final class AdService {

    private AdService() {
    }

    static void register(HttpServer server) {
    }
}
