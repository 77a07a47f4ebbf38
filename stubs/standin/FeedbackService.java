/*
 * Stand-in for the maker's web services: feedback (device registration, topic, subjects).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

final class FeedbackService {

    private FeedbackService() {
    }

    static void register(HttpServer server) {
    }
}
