/*
 * Stand-in for the maker's web services: feedback (device registration, topic, subjects).
 * A small working replacement: a token per device, a topic and channel per package, and the subjects
 * each token submitted, kept in memory for the life of the process.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class FeedbackService {

    private static final class Subject {
        String id;
        String token;
        String topicId;
        String channelId;
        String content;
        String createTime;
    }

    /** "DeviceId|PkgName" -> token. */
    private static final Map<String, String> TOKENS = new HashMap<>();
    /** PkgName -> {topic id, channel id}. */
    private static final Map<String, String[]> TOPICS = new HashMap<>();
    private static final List<Subject> SUBJECTS = new ArrayList<>();
    private static int nextId = 1;
    private static final Gson GSON = new Gson();

    private FeedbackService() {
    }

    static void register(HttpServer server) {
        server.createContext("/feedback/DeviceRegist", FeedbackService::deviceRegist);
        server.createContext("/feedback/GetTopicByPkgName", FeedbackService::topicByPkgName);
        server.createContext("/feedback/InsertSubject", FeedbackService::insertSubject);
        server.createContext("/feedback/GetSubjectListByToken", FeedbackService::subjectList);
        server.createContext("/feedback/GetSubjectById", FeedbackService::subjectById);
        server.createContext("/feedback/SdkReport", exchange -> {
            StandInServer.params(exchange);
            StandInServer.reply(exchange, 200, "{\"code\":200}");
        });
    }

    private static synchronized void deviceRegist(HttpExchange exchange) throws IOException {
        Map<String, String> p = StandInServer.params(exchange);
        String device = p.get("DeviceId");
        String pkg = p.get("PkgName");
        if (isEmpty(device) || isEmpty(pkg)) {
            StandInServer.reply(exchange, 400, "{\"code\":400,\"msg\":\"DeviceId and PkgName required\"}");
            return;
        }
        String key = device + "|" + pkg;
        String token = TOKENS.get(key);
        if (token == null) {
            token = "fb" + (nextId++) + "-" + Long.toHexString(System.nanoTime());
            TOKENS.put(key, token);
        }
        StandInServer.reply(exchange, 200, "{\"code\":200,\"token\":" + str(token) + "}");
    }

    private static synchronized void topicByPkgName(HttpExchange exchange) throws IOException {
        String pkg = StandInServer.params(exchange).get("PkgName");
        if (isEmpty(pkg)) {
            StandInServer.reply(exchange, 400, "{\"code\":400,\"msg\":\"PkgName required\"}");
            return;
        }
        String[] topic = TOPICS.get(pkg);
        if (topic == null) {
            int n = nextId++;
            topic = new String[]{"topic" + n, "channel" + n};
            TOPICS.put(pkg, topic);
        }
        StandInServer.reply(exchange, 200, "{\"code\":200,\"detail\":{\"TopicId\":" + str(topic[0])
                + ",\"ChannelId\":" + str(topic[1]) + "}}");
    }

    private static synchronized void insertSubject(HttpExchange exchange) throws IOException {
        Map<String, String> p = StandInServer.params(exchange);
        String token = p.get("token");
        String content = p.get("subjectcontent");
        if (!TOKENS.containsValue(token)) {
            StandInServer.reply(exchange, 403, "{\"code\":403,\"msg\":\"unknown token\"}");
            return;
        }
        if (isEmpty(content)) {
            StandInServer.reply(exchange, 400, "{\"code\":400,\"msg\":\"subjectcontent required\"}");
            return;
        }
        Subject s = new Subject();
        s.id = String.valueOf(nextId++);
        s.token = token;
        s.topicId = p.get("topicid");
        s.channelId = p.get("channelid");
        s.content = content;
        s.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        SUBJECTS.add(s);
        StandInServer.reply(exchange, 200, "{\"code\":200,\"SubjectId\":" + str(s.id) + "}");
    }

    private static synchronized void subjectList(HttpExchange exchange) throws IOException {
        String token = StandInServer.params(exchange).get("token");
        StringBuilder list = new StringBuilder();
        for (Subject s : SUBJECTS) {
            if (s.token.equals(token)) {
                list.append(list.length() == 0 ? "" : ",").append(json(s));
            }
        }
        StandInServer.reply(exchange, 200, "{\"code\":200,\"detail\":[" + list + "]}");
    }

    private static synchronized void subjectById(HttpExchange exchange) throws IOException {
        Map<String, String> p = StandInServer.params(exchange);
        for (Subject s : SUBJECTS) {
            if (s.id.equals(p.get("SubjectId")) && s.token.equals(p.get("token"))) {
                StandInServer.reply(exchange, 200, "{\"code\":200,\"detail\":[" + json(s) + "]}");
                return;
            }
        }
        StandInServer.reply(exchange, 404, "{\"code\":404,\"msg\":\"no such subject\"}");
    }

    private static String json(Subject s) {
        return "{\"SubjectId\":" + str(s.id) + ",\"TopicId\":" + str(s.topicId) + ",\"ChannelId\":"
                + str(s.channelId) + ",\"SubjectContent\":" + str(s.content) + ",\"CreateTime\":"
                + str(s.createTime) + ",\"ReplyContent\":\"\"}";
    }

    private static String str(String value) {
        return GSON.toJson(value);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
