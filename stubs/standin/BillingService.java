/*
 * Stand-in for the maker's web services: billing (VIP prices, orders).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

final class BillingService {

    private BillingService() {
    }

    static void register(HttpServer server) {
    }
}
