/*
 * Stand-in for the maker's web services: sign-in (device registration, user info, login).
 * Plain: every device registration gets a new token and member id; user info answers the token's
 * state, with no VIP unless setVip (called by a test, or by the billing stand-in's test-only pay)
 * made that token VIP. Dates are "yyyy-MM-dd HH:mm:ss".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SignInService {

    private static final long TOKEN_DAYS = 30;

    private static final AtomicInteger nextId = new AtomicInteger(1000);
    /** token → VIPExpired ("" when not VIP) */
    private static final Map<String, String> vipExpired = new ConcurrentHashMap<>();
    private static final Map<String, String> tokenByPhone = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> userInfoCalls = new ConcurrentHashMap<>();

    private SignInService() {
    }

    static void register(HttpServer server) {
        server.createContext("/user/DeviceRegist", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StandInServer.params(exchange);
                int id = nextId.incrementAndGet();
                String token = newToken(id);
                StandInServer.reply(exchange, 200,
                        "{\"code\":200,\"token\":\"" + token + "\",\"userid\":\"" + id + "\"}");
            }
        });
        server.createContext("/user/GetUserInfo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String token = StandInServer.params(exchange).get("token");
                if (token == null || token.isEmpty()) {
                    StandInServer.reply(exchange, 200, "{\"code\":401,\"msg\":\"token无效\"}");
                    return;
                }
                counter(token).incrementAndGet();
                String vip = vipExpired.get(token);
                if (vip == null) {
                    vip = "";
                }
                String tokenExpired = format(new Date(System.currentTimeMillis() + TOKEN_DAYS * 24 * 3600 * 1000));
                StandInServer.reply(exchange, 200, "{\"code\":200,\"detail\":{\"TokenExpired\":\"" + tokenExpired
                        + "\",\"VIPExpired\":\"" + vip + "\",\"VIPLevelName\":\"" + (vip.isEmpty() ? "" : "VIP会员")
                        + "\"}}");
            }
        });
        server.createContext("/user/Login", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String phone = StandInServer.params(exchange).get("phone");
                String token = tokenByPhone.get(phone);
                if (token == null) {
                    token = newToken(nextId.incrementAndGet());
                    tokenByPhone.put(phone, token);
                }
                String userid = token.substring(token.lastIndexOf('-') + 1);
                StandInServer.reply(exchange, 200, "{\"code\":200,\"user\":{\"userid\":\"" + userid
                        + "\",\"token\":\"" + token + "\",\"phone\":\"" + phone + "\"}}");
            }
        });
    }

    /** Test-only: makes the token's user VIP until vipExpired ("yyyy-MM-dd HH:mm:ss"; "" ends it). */
    public static void setVip(String token, String vipExpired) {
        SignInService.vipExpired.put(token, vipExpired == null ? "" : vipExpired);
    }

    /** Test-only: how many user-info requests carried this token. */
    public static int userInfoCalls(String token) {
        return counter(token).get();
    }

    private static AtomicInteger counter(String token) {
        return userInfoCalls.computeIfAbsent(token, t -> new AtomicInteger());
    }

    private static String newToken(int id) {
        return "tok-" + Long.toHexString(System.nanoTime()) + "-" + id;
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
    }
}
