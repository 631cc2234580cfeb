/*
 * Stub server endpoints of the account (part of the stand-in for the app's API server): login,
 * gift code, the telco list and card recharge of the top-up screen, the SMS syntax per telco and
 * package, and the top-up info page, each computed from the request and
 * stubs/server/data/account.json. The card recharge stands in for billing: it always answers
 * unpaid and never makes a user VIP. A user is VIP only while the data's "vip_until" date has not
 * passed, and only a test sets that date.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers the account endpoints from server.data(). Every handler but topupInfo checks the package
 * through ConfigRoutes.knownPackage. Replies go through StubServer.Reply.result, with 1 for
 * success and 0 for a refusal carrying a message.
 */
class AccountRoutes {
    private final StubServer server;
    /**
     * Used for the package check, so these endpoints accept exactly the packages the config
     * endpoint accepts.
     */
    private final ConfigRoutes config;
    /** Gift codes already used, with the email of the user who used each. */
    final Map<String, String> usedCodes = new HashMap<String, String>();

    AccountRoutes(StubServer server, ConfigRoutes config) {
        this.server = server;
        this.config = config;
    }

    /**
     * Each route key is bound as it stands to one handler. Handlers declare Exception, so a
     * malformed data file or parameter escapes from handle instead of becoming a result-0 reply.
     */
    void register() {
        server.route("=w2bnlmb", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                return login(request);
            }
        });
        server.route("=cWamR3YvRWZ", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                return giftCode(request);
            }
        });
        server.route("0VGbj9GTpNHd", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                return cardTelcos(request);
            }
        });
        server.route("=Q3bwVHcT12c", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                return smsSyntax(request);
            }
        });
        server.route("09Gc1B3QhJHZ", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                return cardRecharge(request);
            }
        });
        // Unlike the others, this handler runs with no package check.
        server.route("topup-info", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                return topupInfo(request);
            }
        });
    }

    private JSONObject findAccount(String email) throws Exception {
        JSONArray accounts = server.data().getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (email != null && account.getString("email").equalsIgnoreCase(email.trim())) {
                return account;
            }
        }
        return null;
    }

    /** The account the request's id and email name together, or null. */
    private JSONObject requestAccount(StubServer.Request request) throws Exception {
        JSONObject account = findAccount(request.param("email"));
        // The id parameter is compared as text with the integer id, so "007" does not match id 7,
        // and a missing id never matches.
        if (account == null || !String.valueOf(account.getInt("id")).equals(request.param("id"))) {
            return null;
        }
        return account;
    }

    /**
     * A missing or empty "vip_until" gives null. A value not in yyyy-MM-dd form makes
     * LocalDate.parse throw.
     */
    private static LocalDate vipUntil(JSONObject account) {
        String date = account.optString("vip_until", "");
        return date.isEmpty() ? null : LocalDate.parse(date);
    }

    private static boolean isVip(JSONObject account) {
        LocalDate until = vipUntil(account);
        // The end day counts as VIP: a user whose vip_until is today is VIP until the system clock
        // reaches the next day.
        return until != null && !until.isBefore(LocalDate.now());
    }

    private StubServer.Reply login(StubServer.Request request) throws Exception {
        // The checks run in order (package, account, password), and the first failure returns at
        // once.
        if (!config.knownPackage(request.param("package_name"))) {
            return StubServer.Reply.result(0, "Ứng dụng không được hỗ trợ", null);
        }
        JSONObject account = findAccount(request.param("email"));
        if (account == null) {
            return StubServer.Reply.result(0, "Tài khoản không tồn tại", null);
        }
        // The password arrives base64-encoded and is compared, decoded as UTF-8, with the stored
        // plain text. A missing password becomes "", so it matches only an empty stored one.
        // Invalid base64 makes decode throw.
        String password = request.param("password") == null ? ""
                : new String(Base64.getDecoder().decode(request.param("password")), StandardCharsets.UTF_8);
        if (!password.equals(account.getString("password"))) {
            return StubServer.Reply.result(0, "Mật khẩu không đúng", null);
        }
        LocalDate until = vipUntil(account);
        JSONObject user = new JSONObject();
        user.put("id", account.getInt("id"));
        user.put("full_name", account.getString("full_name"));
        user.put("phone", account.getString("phone"));
        // String concatenation turns a missing device parameter into the text "null".
        user.put("device_name", request.param("device_manufacturer") + " " + request.param("device_serial_number"));
        user.put("is_vip_user", isVip(account));
        // A stored yyyy-MM-dd date goes out as dd/MM/yyyy; no date gives "".
        user.put("end_vip_date", until == null ? "" : until.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        return StubServer.Reply.result(1, "Đăng nhập thành công", user);
    }

    private StubServer.Reply giftCode(StubServer.Request request) throws Exception {
        JSONObject account = requestAccount(request);
        // A wrong package and a missing or mismatched account give the same refusal.
        if (!config.knownPackage(request.param("package_name")) || account == null) {
            return StubServer.Reply.result(0, "Vui lòng đăng nhập để nhập mã quà tặng", null);
        }
        String code = request.param("code") == null ? "" : request.param("code").trim();
        JSONArray codes = server.data().getJSONArray("giftCodes");
        for (int i = 0; i < codes.length(); i++) {
            JSONObject gift = codes.getJSONObject(i);
            if (gift.getString("code").equalsIgnoreCase(code)) {
                // usedCodes is keyed by the stored spelling, so "abc" and "ABC" are one code. A
                // code works once across all users, not once per user, for as long as this object
                // lives.
                if (usedCodes.containsKey(gift.getString("code"))) {
                    return StubServer.Reply.result(0, "Mã quà tặng đã được sử dụng", null);
                }
                usedCodes.put(gift.getString("code"), account.getString("email"));
                return StubServer.Reply.result(1, "Nhận quà thành công: " + gift.getString("gift"), null);
            }
        }
        // Also reached for a missing code, which becomes "", unless the data holds an empty code.
        return StubServer.Reply.result(0, "Mã quà tặng không hợp lệ", null);
    }

    private StubServer.Reply cardTelcos(StubServer.Request request) throws Exception {
        if (!config.knownPackage(request.param("package_name"))) {
            return StubServer.Reply.result(0, "Ứng dụng không được hỗ trợ", null);
        }
        JSONObject fields = new JSONObject();
        // The stored arrays go out as they are; no account is required here.
        fields.put("data", server.data().getJSONArray("telcos"));
        fields.put("info", server.data().getJSONObject("topupPromo"));
        return StubServer.Reply.result(1, "", fields);
    }

    /** The telcos that have SMS packages, and each package's syntax filled with the user's id. */
    private StubServer.Reply smsSyntax(StubServer.Request request) throws Exception {
        JSONObject account = requestAccount(request);
        if (!config.knownPackage(request.param("package_name")) || account == null) {
            return StubServer.Reply.result(0, "Vui lòng đăng nhập để nạp tiền qua SMS", null);
        }
        JSONArray packages = server.data().getJSONArray("smsPackages");
        JSONArray syntax = new JSONArray();
        // The builder starts with a comma and each id is followed by one, so the lookup below
        // matches whole ids only. For example, ",12," does not contain ",2,".
        StringBuilder telcoIds = new StringBuilder(",");
        for (int i = 0; i < packages.length(); i++) {
            // Copied through toString so that filling in the id leaves the shared data unchanged.
            JSONObject item = new JSONObject(packages.getJSONObject(i).toString());
            // For user id 42, a syntax "X {id}" becomes "X 42".
            item.put("syntax", item.getString("syntax").replace("{id}", String.valueOf(account.getInt("id"))));
            syntax.put(item);
            telcoIds.append(item.getString("telcoId")).append(',');
        }
        JSONArray telcos = new JSONArray();
        JSONArray allTelcos = server.data().getJSONArray("telcos");
        for (int i = 0; i < allTelcos.length(); i++) {
            // Telcos keep the order of the telcos list, and a telco with several packages is
            // listed once.
            if (telcoIds.indexOf("," + allTelcos.getJSONObject(i).getString("telcoId") + ",") >= 0) {
                telcos.put(allTelcos.getJSONObject(i));
            }
        }
        JSONObject fields = new JSONObject();
        fields.put("telco", telcos);
        fields.put("syntax", syntax);
        fields.put("info", server.data().getJSONObject("topupPromo"));
        return StubServer.Reply.result(1, "", fields);
    }

    /** Billing stand-in: a well-formed card request is always answered as unpaid. */
    private StubServer.Reply cardRecharge(StubServer.Request request) throws Exception {
        // Only the email is checked here; unlike giftCode and smsSyntax, the id is not compared.
        if (!config.knownPackage(request.param("package_name")) || findAccount(request.param("email")) == null) {
            return StubServer.Reply.result(0, "Vui lòng đăng nhập để nạp thẻ", null);
        }
        String telcoName = null;
        JSONArray telcos = server.data().getJSONArray("telcos");
        for (int i = 0; i < telcos.length(); i++) {
            // The loop does not stop at a match, so with a duplicate telcoId the last name wins.
            if (telcos.getJSONObject(i).getString("telcoId").equals(request.param("telco_id"))) {
                telcoName = telcos.getJSONObject(i).getString("telcoName");
            }
        }
        if (telcoName == null) {
            return StubServer.Reply.result(0, "Nhà mạng không hợp lệ", null);
        }
        // A known telco always gets result 0 echoing the telco name and serial. Nothing in the
        // data changes, so VIP state is untouched.
        return StubServer.Reply.result(0, "Thẻ " + telcoName + " seri " + request.param("card_seri")
                + " chưa được thanh toán, giao dịch bị từ chối", null);
    }

    /** The page of the info tab: how to top up, for the user named in the request headers. */
    private StubServer.Reply topupInfo(StubServer.Request request) throws Exception {
        StringBuilder html = new StringBuilder("<html><body><h3>Hướng dẫn nạp tiền</h3>");
        // The user comes from the user_email header, not a parameter, and an empty value omits the
        // account line.
        String email = request.headers.get("user_email");
        if (email != null && !email.isEmpty()) {
            html.append("<p>Tài khoản: ").append(email).append("</p>");
        }
        html.append("<p>Nạp thẻ cào hoặc nhắn tin SMS qua các nhà mạng:</p><ul>");
        JSONArray telcos = server.data().getJSONArray("telcos");
        for (int i = 0; i < telcos.length(); i++) {
            html.append("<li>").append(telcos.getJSONObject(i).getString("telcoName")).append("</li>");
        }
        html.append("</ul></body></html>");
        StubServer.Reply reply = StubServer.Reply.text(html.toString());
        // Set after Reply.text so it replaces whatever content type text() gave.
        reply.contentType = "text/html; charset=utf-8";
        return reply;
    }
}
