/*
 * Stand-in for the SDK's sign-in, billing and statistics servers (not the real service): an in-memory
 * HTTP server that answers the SDK's GET routes (index.php?r=ROUTE) with made-up accounts, SMS codes,
 * captchas and orders, never takes money, and records every request so tests can inspect them.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;

public final class StandInServer {
    static final String KF = "800012345";
    static final String KF_PHONE = "400-800-1234";
    static final String EXPIRED = "登录已失效，请重新登录";

    private static final SecureRandom RND = new SecureRandom();
    private static final String DIGITS = "0123456789", HEX = "0123456789abcdef",
            ALNUM = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    private static final int[][] SEGMENT_RECTS = {{0, 0, 14, 3}, {11, 0, 3, 14}, {11, 13, 3, 13}, {0, 23, 14, 3},
            {0, 13, 3, 13}, {0, 0, 3, 14}, {0, 12, 14, 3}};

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    static final class Account { String username, password, gameuserid, phone = "", token, name, idCard; }
    static final class Sms { String code; int key; }
    static final class Order { String no, session, amount, name, token; }
    static final class Reply {
        final String type; final byte[] body;
        Reply(String type, byte[] body) { this.type = type; this.body = body; }
        Reply(String type, String body) { this(type, body.getBytes(StandardCharsets.UTF_8)); }
    }

    private final HttpServer server;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, List<String>> inbox = new HashMap<>();
    private final Map<String, Sms> pendingSms = new HashMap<>();
    private final Set<String> verified = new HashSet<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final List<Map.Entry<String, Map<String, String>>> log = new ArrayList<>();
    private String lastCaptcha;
    private int nextUserId = 100001;

    private StandInServer(HttpServer server) { this.server = server; }

    public static StandInServer start(int port) {
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        StandInServer s = new StandInServer(http);
        http.createContext("/", s::serve);
        http.start();
        String p = String.valueOf(s.port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", p);
        System.setProperty("standin.port", p);
        installHttpsRedirect();
        return s;
    }

    private static void installHttpsRedirect() {
        if (System.getProperty("standin.https") != null) return;
        System.setProperty("standin.https", "true");
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    int port = Integer.parseInt(System.getProperty("standin.port"));
                    return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // another factory is installed; https stays as it is
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public synchronized String lastSms(String phone) {
        List<String> box = inbox.get(phone);
        return box == null || box.isEmpty() ? null : box.get(box.size() - 1);
    }

    public synchronized String lastCaptcha() { return lastCaptcha; }

    public synchronized List<Map<String, String>> requests(String route) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : log) if (e.getKey().equals(route)) out.add(e.getValue());
        return out;
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server at http://127.0.0.1:" + s.port() + "/index.php");
        Thread.currentThread().join();
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
            // clear http comes through the proxy with the whole URL; https is redirected here directly
            p.put("_cleartext", String.valueOf(ex.getRequestURI().isAbsolute()));
            reply = handle(p);
        } catch (RuntimeException e) {
            reply = json(0, "server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(200, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> p = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return p;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return p;
    }

    private synchronized Reply handle(Map<String, String> p) {
        String route = p.getOrDefault("r", "");
        log.add(new AbstractMap.SimpleImmutableEntry<>(route, Collections.unmodifiableMap(p)));
        String token = arg(p, "access_token");
        Account byToken = token.isEmpty() ? null : find(a -> token.equals(a.token));
        switch (route) {
            case "sdk/init":
                return json(1, "初始化成功", "kf", KF, "kf_phone", KF_PHONE,
                        "game_id", arg(p, "game_id"), "package_id", arg(p, "package_id"));
            case "user/getphonekey": {
                String phone = arg(p, "phone");
                if (!phone.matches("1\\d{10}")) return json(0, "手机号格式错误");
                if (pendingSms.containsKey(phone)) return json(11004, "请输入图形验证码");
                return json(1, "验证码已发送", "msg_action_key", sendCode(phone));
            }
            case "user/gemkeys": {
                String code = rand(DIGITS, 4);
                captchas.put(arg(p, "action_key"), code);
                lastCaptcha = code;
                return new Reply("image/png", captchaPng(code));
            }
            case "user/phonekey": {
                String phone = arg(p, "phone"), kept = captchas.get(arg(p, "action_key"));
                if (!phone.matches("1\\d{10}")) return json(0, "手机号格式错误");
                if (kept == null || !kept.equals(arg(p, "code"))) return json(0, "图形验证码错误");
                captchas.remove(arg(p, "action_key"));
                return json(1, "验证码已发送", "msg_action_key", sendCode(phone));
            }
            case "user/checkphonekey": {
                String phone = arg(p, "phone");
                if (!checkSms(p)) return json(0, "短信验证码错误");
                Account a = findPhone(phone);
                if (a == null) {
                    verified.add(phone);
                    return json(1, "验证成功");
                }
                a.token = rand(HEX, 32);
                return json(2, "该手机号已注册，直接登录", "access_token", a.token);
            }
            case "user/phoneLogin":
                if (!verified.remove(arg(p, "phone"))) return json(0, "请先验证手机号");
                return login(newAccount(arg(p, "phone")), 1, null);
            case "user/oneClickLogin": {
                Account a = newAccount("");
                return login(a, 1, a.password);
            }
            case "user/login": {
                Account a = find(x -> x.username.equals(arg(p, "username")) && x.password.equals(arg(p, "password")));
                if (a == null) return json(0, "账号或密码错误");
                a.token = rand(HEX, 32);
                return login(a, 0, null);
            }
            case "user/tokenLogin":
                return byToken == null ? json(0, EXPIRED) : login(byToken, 0, null);
            case "user/checkphonekeyForget": {
                if (!checkSms(p)) return json(0, "短信验证码错误");
                Account a = findPhone(arg(p, "phone"));
                if (a == null) return json(0, "该手机号未注册");
                a.password = rand(ALNUM, 8);
                sms(a.phone, "【JDSDK】您的账号是" + a.username + "，新密码是" + a.password + "。");
                return json(1, "新密码已发送");
            }
            case "user/getPhone":
                return byToken == null ? json(0, EXPIRED) : json(1, "ok", "phone", byToken.phone);
            case "user/certification": {
                if (byToken == null) return json(0, EXPIRED);
                if (arg(p, "name").trim().isEmpty()) return json(0, "请输入真实姓名");
                String id = arg(p, "id_card");
                if (birthDate(id) == null) return json(0, "身份证号码有误");
                byToken.name = arg(p, "name");
                byToken.idCard = id;
                return json(1, "实名认证成功");
            }
            case "order/orderCreate":
                return createOrder(p, byToken);
            case "order/cashier":
                return cashier(findOrder(p));
            case "order/pay": {
                Order o = findOrder(p);
                // Any existing order gets code 2, so no payment ever completes here, unlike the
                // real billing server.
                return o == null ? json(3, "订单不存在") : json(2, "支付未完成：测试环境不扣款", "order_no", o.no);
            }
            case "report/login": case "report/createRole": case "report/upgrade":
            case "report/changeName": case "report/online":
                return byToken == null ? json(0, EXPIRED) : json(1, "上报成功");
            case "track/init": case "track/register": case "track/login":
            case "track/startpay": case "track/payment":
                if (arg(p, "appkey").isEmpty()) return json(0, "appkey为空");
                return json(1, "ok", "event", route.substring("track/".length()));
            default:
                return json(0, "unknown route");
        }
    }

    private Reply createOrder(Map<String, String> p, Account a) {
        if (a == null) return json(0, EXPIRED);
        String amount = arg(p, "Amount");
        if (!amount.matches("\\d+(\\.\\d+)?") || new BigDecimal(amount).signum() <= 0) return json(0, "金额有误");
        if (a.idCard == null) return json(7000001, "请先完成实名认证");
        if (Period.between(birthDate(a.idCard), LocalDate.now()).getYears() < 18)
            return json(7000002, "未成年人暂不能充值");
        Order o = new Order();
        do {
            o.no = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + rand(DIGITS, 4);
        } while (orders.containsKey(o.no));
        o.session = rand(HEX, 32);
        o.amount = amount;
        o.name = arg(p, "Name");
        o.token = a.token;
        orders.put(o.no, o);
        return json(1, "下单成功", "order_no", o.no, "session", o.session);
    }

    private static Reply cashier(Order o) {
        String type = "text/html; charset=utf-8";
        String head = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>收银台</title></head><body>";
        if (o == null) return new Reply(type, head + "<p>订单不存在</p></body></html>");
        String query = "order_no=" + o.no + "&session=" + o.session;
        return new Reply(type, head + "<h3>收银台（测试环境）</h3>"
                + "<p>商品：" + html(o.name) + "</p><p>金额：" + html(o.amount) + " 元</p>"
                + "<p>订单号：" + html(o.no) + "</p>"
                + "<button id=\"pay\" onclick=\"pay()\">支付</button> <button id=\"cancel\" onclick=\"cancel()\">取消</button>"
                + "<script>function pay(){fetch('/index.php?r=order/pay&" + query
                + "').then(r => r.text()).then(t => JDPay.onPayResult(t));}"
                + "function cancel(){JDPay.onPayResult('{\"code\":0,\"message\":\"取消支付\"}');}</script>"
                + "</body></html>");
    }

    private static Reply login(Account a, int isNew, String password) {
        return json(1, "登录成功", "gameuserid", a.gameuserid, "username", a.username, "access_token", a.token,
                "is_new", isNew, password == null ? null : "password", password);
    }

    private Account newAccount(String phone) {
        Account a = new Account();
        do a.username = "jd" + rand(DIGITS, 8); while (find(x -> x.username.equals(a.username)) != null);
        a.password = rand(ALNUM, 8);
        a.gameuserid = String.valueOf(nextUserId++);
        a.phone = phone;
        a.token = rand(HEX, 32);
        accounts.add(a);
        return a;
    }

    private int sendCode(String phone) {
        Sms s = new Sms();
        s.code = rand(DIGITS, 6);
        s.key = 1 + RND.nextInt(Integer.MAX_VALUE - 1);
        pendingSms.put(phone, s);
        // No text reaches the phone: the message only joins the in-memory inbox that lastSms
        // reads, whereas the real service texts the code to the number.
        sms(phone, "【JDSDK】您的验证码是" + s.code + "，5分钟内有效。");
        return s.key;
    }

    private boolean checkSms(Map<String, String> p) {
        Sms s = pendingSms.get(arg(p, "phone"));
        if (s == null || !s.code.equals(arg(p, "code")) || !String.valueOf(s.key).equals(arg(p, "msg_action_key")))
            return false;
        pendingSms.remove(arg(p, "phone"));
        return true;
    }

    private void sms(String phone, String text) { inbox.computeIfAbsent(phone, k -> new ArrayList<>()).add(text); }

    private Account findPhone(String phone) {
        return phone.isEmpty() ? null : find(a -> phone.equals(a.phone));
    }

    private Account find(Predicate<Account> test) {
        for (Account a : accounts) if (test.test(a)) return a;
        return null;
    }

    private Order findOrder(Map<String, String> p) {
        Order o = orders.get(arg(p, "order_no"));
        return o != null && o.session.equals(arg(p, "session")) ? o : null;
    }

    private static LocalDate birthDate(String id) {
        if (!id.matches("\\d{17}[\\dXx]")) return null;
        try {
            LocalDate d = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return d.isAfter(LocalDate.now()) || d.getYear() < 1900 ? null : d;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] captchaPng(String code) {
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF2F0E6));
        g.fillRect(0, 0, 100, 40);
        g.setColor(new Color(0xC8C4B4));
        for (int i = 0; i < 40; i++) g.fillRect(RND.nextInt(100), RND.nextInt(40), 2, 2);
        g.setColor(new Color(0x1E2A44));
        for (int i = 0; i < code.length(); i++) {
            int m = SEGMENTS[code.charAt(i) - '0'], x = 9 + i * 23, y = 5 + RND.nextInt(5);
            for (int k = 0; k < 7; k++) {
                int[] r = SEGMENT_RECTS[k];
                if ((m >> k & 1) != 0) g.fillRect(x + r[0], y + r[1], r[2], r[3]);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static String arg(Map<String, String> p, String key) { return p.getOrDefault(key, ""); }

    private static String rand(String alphabet, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(alphabet.charAt(RND.nextInt(alphabet.length())));
        return sb.toString();
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Reply json(int code, String message, Object... result) {
        return new Reply("application/json; charset=utf-8",
                toJson(obj("code", code, "message", message, "result", obj(result))));
    }

    private static String toJson(Object v) {
        if (v == null) return "null";
        if (v instanceof Number) return v.toString();
        if (v instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                j.add(quote(String.valueOf(e.getKey())) + ":" + toJson(e.getValue()));
            return j.toString();
        }
        return quote(v.toString());
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
