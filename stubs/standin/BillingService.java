/*
 * Stand-in for the maker's web services: billing (VIP prices, orders) and the app's free-use switch.
 * Plain: the prices are fixed; an order is created unpaid and stays unpaid, unless a test's own call
 * to pay(token) pays it, which makes the order's user VIP through SignInService.setVip. The free-use
 * switch (/api/WifiTask/getAppUserIsFreeEncry) answers "not free".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class BillingService {

    /** goodsId, name, price, months of membership */
    private static final Object[][] PRICES = {
            {"vip_month", "月度会员", 15.0, 1},
            {"vip_year", "年度会员", 88.8, 12},
            {"vip_life", "终身会员", 198.0, 12 * 99},
    };

    private static final AtomicInteger nextOrder = new AtomicInteger(1);
    /** orderId → {token, goodsId} of the unpaid orders */
    private static final Map<String, String[]> orders = new ConcurrentHashMap<>();

    private BillingService() {
    }

    static void register(HttpServer server) {
        server.createContext("/pay/GetVipPrices", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StandInServer.params(exchange);
                StringBuilder data = new StringBuilder();
                for (Object[] p : PRICES) {
                    if (data.length() > 0) {
                        data.append(',');
                    }
                    data.append("{\"goodsId\":\"").append(p[0]).append("\",\"goodsName\":\"").append(p[1])
                            .append("\",\"priceNow\":").append(p[2]).append('}');
                }
                StandInServer.reply(exchange, 200, "{\"code\":200,\"data\":[" + data + "]}");
            }
        });
        server.createContext("/pay/CreateOrder", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = StandInServer.params(exchange);
                String token = params.get("token");
                String goodsId = params.get("goodsId");
                if (token == null || token.isEmpty() || months(goodsId) == 0) {
                    StandInServer.reply(exchange, 200, "{\"code\":400,\"msg\":\"参数错误\"}");
                    return;
                }
                String orderId = "order-" + nextOrder.getAndIncrement();
                orders.put(orderId, new String[]{token, goodsId});
                StandInServer.reply(exchange, 200, "{\"code\":200,\"orderId\":\"" + orderId + "\",\"paid\":false}");
            }
        });
        server.createContext("/api/WifiTask/getAppUserIsFreeEncry", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StandInServer.params(exchange);
                StandInServer.reply(exchange, 200,
                        "{\"code\":200,\"data\":{\"isLogin\":false,\"isOpen\":false,\"isShowicon\":false}}");
            }
        });
    }

    /**
     * Test-only: pays the token's unpaid orders, making its user VIP for the longest plan ordered,
     * from now. Answers false when the token has no unpaid order.
     */
    public static boolean pay(String token) {
        int months = 0;
        for (Map.Entry<String, String[]> order : orders.entrySet()) {
            if (order.getValue()[0].equals(token) && orders.remove(order.getKey()) != null) {
                months = Math.max(months, months(order.getValue()[1]));
            }
        }
        if (months == 0) {
            return false;
        }
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.MONTH, months);
        SignInService.setVip(token, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(expiry.getTime()));
        return true;
    }

    private static int months(String goodsId) {
        for (Object[] p : PRICES) {
            if (p[0].equals(goodsId)) {
                return (Integer) p[3];
            }
        }
        return 0;
    }
}
