/*
 * Stand-in for the maker's web services: sign-in (device registration, user info, login).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

final class SignInService {

    private SignInService() {
    }

    static void register(HttpServer server) {
    }
}
