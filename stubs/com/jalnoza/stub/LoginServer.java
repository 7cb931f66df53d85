// Stand-in for the catering server's login API (not to be had here), on the JDK's HTTP server.
// It answers the three calls of com.jalnoza.http.ApiUrl.Login: a small table of accounts, SMS codes
// that it makes and prints (the SMS stand-in), the push device id and client type that a login
// must carry, and a fresh token in data.code on each login.
// Start: mvn -q exec:java -Dexec.mainClass=com.jalnoza.stub.LoginServer -Dexec.args=8090
package com.jalnoza.stub;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LoginServer {

    private static final Map<String, String> ACCOUNTS = Map.of("admin", "123456", "chef", "yf2024");

    public final Map<String, String> codes = new ConcurrentHashMap<>();//手机号 -> 最近发送的验证码
    private final Random random = new Random();
    private final HttpServer server;

    public LoginServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ufan/app/getVaildCode.do", ex -> answer(ex, getVaildCode(form(ex))));
        server.createContext("/ufan/app/login.do", ex -> answer(ex, login(form(ex))));
        server.createContext("/ufan/app/loginByPhone.do", ex -> answer(ex, loginByPhone(form(ex))));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject getVaildCode(Map<String, String> f) {
        String phone = f.get("phone");
        if (phone == null || !phone.matches("1[0-9]{10}")) {
            return result(400, "手机号格式不正确");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
        return result(200, "success");
    }

    private JSONObject login(Map<String, String> f) {
        String password = ACCOUNTS.get(f.get("account"));
        if (password == null || !password.equals(f.get("password"))) {
            return result(401, "账号或密码错误");
        }
        return token(f);
    }

    private JSONObject loginByPhone(Map<String, String> f) {
        String code = f.get("code");
        if (code == null || !codes.remove(f.get("phone"), code)) {
            return result(401, "验证码错误");
        }
        return token(f);
    }

    private JSONObject token(Map<String, String> f) {
        if (f.get("deviceId") == null || f.get("type") == null) {
            return result(400, "缺少推送设备id或客户端类型");
        }
        JSONObject r = result(200, "登录成功");
        r.put("data", new JSONObject().fluentPut("code", UUID.randomUUID().toString()));
        return r;
    }

    private static JSONObject result(int code, String message) {
        return new JSONObject().fluentPut("code", code).fluentPut("message", message);
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                f.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    private static void answer(HttpExchange ex, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        LoginServer s = new LoginServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("login stand-in on http://127.0.0.1:" + s.port() + "/ (accounts: " + ACCOUNTS.keySet() + ")");
    }
}
