package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the library's backend, for the tests and the example host. A small HTTP server on
 * 127.0.0.1 whose base URL is {@code http://127.0.0.1:<port>/ws/}. It keeps its state in memory and
 * reads its campaigns, native ads, coupons, screen events, rules, short links and attribution
 * campaigns from {@code data.json} beside this class ("{base}" in that file stands for the base URL).
 * Every answer is computed from the request, that data and the state.
 * <ul>
 * <li>{@code POST <base>operations}: the batch of operations of the Retrofit client; each entry is
 * answered with its id, type, action, a status and a response.</li>
 * <li>{@code POST <base><operation>}: the legacy form posts ({@code apiUser}, {@code apiKey},
 * {@code json}), answered with a bare status code such as "200", or with JSON for a user update that
 * asks for the user info.</li>
 * <li>{@code POST <base>}: the error report.</li>
 * <li>{@code GET <base>recorded}: everything recorded so far, as JSON, one list per kind.</li>
 * <li>{@code GET <base>images/<name>.png}: a small plain placeholder PNG; the path is recorded.</li>
 * </ul>
 * Run by hand: {@code java backend.StandInServer [port]} prints the base URL and serves until killed.
 */
public class StandInServer {

    private static final String PATH = "/ws/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    private static final String[] RECORDED_KINDS = {"operations", "events", "legacy", "purchases", "tokens",
            "viewed", "redeems", "attributions", "errors", "images"};

    private final HttpServer server;
    private final String baseUrl;
    private final JsonObject data;
    private final byte[] placeholder;

    /** Users by udid: {id, udid, info}. */
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** Redeems of a coupon by a customer, keyed "couponId|customer". */
    private final Map<String, Integer> redeemCounts = new HashMap<>();
    /** The last attribution data recorded for each udid. */
    private final Map<String, JsonObject> attributionByUdid = new HashMap<>();
    private final JsonObject recorded = new JsonObject();

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
        data = JsonParser.parseString(new String(resource("data.json"), StandardCharsets.UTF_8)
                .replace("{base}", baseUrl)).getAsJsonObject();
        placeholder = resource("placeholder.png");
        for (String kind : RECORDED_KINDS) {
            recorded.add(kind, new JsonArray());
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the given port, or on a free one when the port is 0. */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getBaseUrl());
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
            if (in == null) throw new IOException("Missing resource backend/" + name);
            return in.readAllBytes();
        }
    }

    //region HTTP

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String route = path.startsWith(PATH) ? path.substring(PATH.length()) : null;
            String method = exchange.getRequestMethod();
            if (route == null) {
                send(exchange, 404, "text/plain", "404");
            } else if (method.equals("GET") && route.equals("recorded")) {
                send(exchange, 200, "application/json", PRETTY.toJson(recordedSnapshot()));
            } else if (method.equals("GET") && route.startsWith("images/") && route.endsWith(".png")) {
                JsonObject image = new JsonObject();
                image.addProperty("path", route);
                record("images", image);
                send(exchange, 200, "image/png", placeholder);
            } else if (method.equals("POST") && route.equals("operations")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject answer = batch(JsonParser.parseString(body).getAsJsonObject(),
                        exchange.getRequestHeaders().getFirst("apiUser"), exchange.getRequestHeaders().getFirst("apiKey"));
                send(exchange, 200, "application/json", GSON.toJson(answer));
            } else if (method.equals("POST")) {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String answer = route.isEmpty() ? errorReport(form) : legacy(route, form);
                send(exchange, 200, answer.startsWith("{") ? "application/json" : "text/plain", answer);
            } else {
                send(exchange, 404, "text/plain", "404");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", "500");
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        send(exchange, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private JsonObject recordedSnapshot() {
        JsonObject snapshot = recorded.deepCopy();
        JsonArray userList = new JsonArray();
        users.values().forEach(user -> userList.add(user.deepCopy()));
        snapshot.add("users", userList);
        return snapshot;
    }

    private void record(String kind, JsonObject entry) {
        recorded.getAsJsonArray(kind).add(entry);
    }

    //endregion

    //region Operations

    private JsonObject batch(JsonObject batch, String apiUser, String apiKey) {
        JsonArray answers = new JsonArray();
        if (batch.has("operations") && batch.get("operations").isJsonArray()) {
            for (JsonElement element : batch.getAsJsonArray("operations")) {
                answers.add(operation(element.getAsJsonObject(), apiUser, apiKey));
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 200);
        answer.add("operations", answers);
        return answer;
    }

    private JsonObject operation(JsonObject operation, String apiUser, String apiKey) {
        String type = string(operation, "type");
        String action = string(operation, "action");
        JsonObject params = operation.has("params") && operation.get("params").isJsonObject()
                ? operation.getAsJsonObject("params") : new JsonObject();

        JsonObject entry = new JsonObject();
        entry.addProperty("id", string(operation, "id"));
        entry.addProperty("type", type);
        entry.addProperty("action", action);
        entry.add("params", params);
        entry.addProperty("apiUser", apiUser);
        entry.addProperty("apiKey", apiKey);
        record("operations", entry);

        JsonObject response = new JsonObject();
        int status = 200;
        switch (type + "/" + action) {
            case "event/none":
                event(params, response);
                break;
            case "webview/check":
                inApp("startview", string(params, "emma_webview_label"), response);
                break;
            case "banner/check":
                inApp("banner", string(params, "emma_banner_label"), response);
                break;
            case "textbanner/check":
                inApp("strip", string(params, "emma_strip_label"), response);
                break;
            case "adball/check":
                inApp("adball", string(params, "emma_adball_label"), response);
                break;
            case "native_ad/check":
                nativeAd(params, response);
                break;
            case "coupon/check":
            case "coupon/redeem":
            case "coupon/cancel":
            case "coupon/validredeems":
                coupon(action, params, response);
                break;
            case "user/reset":
                resetUser(string(params, "udid"));
                break;
            case "user/attribution_info":
                response.add("data", attributionInfo(string(params, "udid")));
                break;
            case "attribution/add":
                attribution(params);
                break;
            case "stu/resolve":
                JsonObject link = find("shortLinks", "stuId", string(params, "stu_id"));
                if (link == null) {
                    status = 404;
                } else {
                    JsonObject url = new JsonObject();
                    url.add("url", link.get("url"));
                    response.add("data", url);
                }
                break;
            default:
                status = 400;
        }

        JsonObject answer = new JsonObject();
        answer.addProperty("id", string(operation, "id"));
        answer.addProperty("type", type);
        answer.addProperty("action", action);
        answer.addProperty("status", status);
        answer.add("response", response);
        return answer;
    }

    /** Records the event; adds the screen events and the rule of the event when asked for. */
    private void event(JsonObject params, JsonObject response) {
        String name = string(params, "eventName");
        JsonObject event = new JsonObject();
        event.addProperty("name", name);
        event.add("attributes", params.has("attributes") ? params.get("attributes") : new JsonObject());
        event.addProperty("udid", string(params, "udid"));
        if (params.has("eid")) event.add("eid", params.get("eid"));
        record("events", event);

        if ("1".equals(string(params, "retrieve_config"))) {
            JsonObject config = new JsonObject();
            config.add("events", data.getAsJsonArray("events"));
            response.add("config", config);
        }
        JsonObject rule = find("rules", "event", name);
        if ("1".equals(string(params, "emma_rules")) && rule != null) {
            JsonObject campaign = answerCopy(find("campaigns", "id", string(rule, "campaignId")));
            // The rule model reads the id as a number.
            campaign.addProperty("id", Integer.parseInt(string(campaign, "id")));
            response.add("rule", campaign);
        }
    }

    /** The campaign of the kind with the label sent (or with no label when none is sent). */
    private void inApp(String kind, String label, JsonObject response) {
        for (JsonElement element : data.getAsJsonArray("campaigns")) {
            JsonObject campaign = element.getAsJsonObject();
            if (kind.equals(string(campaign, "type")) && equal(label, string(campaign, "label"))) {
                response.add("inAppResponse", answerCopy(campaign));
                return;
            }
        }
    }

    /** The first ad of the template, or all of them for a batch request. */
    private void nativeAd(JsonObject params, JsonObject response) {
        String templateId = string(params, "template_id");
        String label = string(params, "native_ad_label");
        JsonArray ads = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("nativeAds")) {
            JsonObject ad = element.getAsJsonObject();
            if (equal(templateId, string(ad, "templateId")) && (label == null || label.equals(string(ad, "label")))) {
                ads.add(answerCopy(ad));
            }
        }
        if (ads.isEmpty()) return;
        boolean batch = params.has("batch") && params.get("batch").getAsBoolean();
        if (batch) {
            response.add("nativeAdsResponse", ads);
        } else {
            response.add("nativeAdResponse", ads.get(0));
        }
    }

    /**
     * Coupons with their redeems counted per customer (the customer id, or the udid without one).
     * The answer's status text is what the library reads: "211" for a redeem, 2xx for a cancel.
     */
    private void coupon(String action, JsonObject params, JsonObject response) {
        String couponId = string(params, "emma_coupon_id");
        String customer = params.has("customerid") ? string(params, "customerid") : string(params, "udid");
        JsonObject inApp = new JsonObject();
        inApp.addProperty("type", "coupon");
        inApp.addProperty("action", action);
        String status = "200";

        if (action.equals("check")) {
            JsonArray coupons = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("coupons")) {
                JsonObject coupon = element.getAsJsonObject();
                if ((couponId == null || couponId.equals(string(coupon, "id"))) && redeemsLeft(coupon, customer) > 0) {
                    JsonObject listed = new JsonObject();
                    listed.add("id", coupon.get("id"));
                    listed.add("code", coupon.get("code"));
                    coupons.add(listed);
                }
            }
            inApp.add("coupons", coupons);
        } else {
            JsonObject coupon = find("coupons", "id", couponId);
            String key = couponId + "|" + customer;
            int redeemed = redeemCounts.getOrDefault(key, 0);
            inApp.addProperty("id", couponId);
            if (coupon == null) {
                status = "404";
            } else if (action.equals("redeem")) {
                status = redeemsLeft(coupon, customer) > 0 ? "211" : "409";
                if (status.equals("211")) redeemCounts.put(key, redeemed + 1);
            } else if (action.equals("cancel")) {
                status = redeemed > 0 ? "200" : "409";
                if (redeemed > 0) redeemCounts.put(key, redeemed - 1);
            }
            if (action.equals("validredeems")) {
                inApp.addProperty("validRedeems", coupon == null ? 0 : redeemsLeft(coupon, customer));
            } else {
                JsonObject redeem = new JsonObject();
                redeem.addProperty("coupon", couponId);
                redeem.addProperty("customer", customer);
                redeem.addProperty("action", action);
                redeem.addProperty("status", status);
                record("redeems", redeem);
            }
        }
        response.addProperty("status", status);
        response.add("inAppResponse", inApp);
    }

    private int redeemsLeft(JsonObject coupon, String customer) {
        return coupon.get("maxRedeems").getAsInt() - redeemCounts.getOrDefault(string(coupon, "id") + "|" + customer, 0);
    }

    /** A reset user keeps its id and loses what it was told about the customer. */
    private void resetUser(String udid) {
        JsonObject user = users.get(udid);
        if (user != null) {
            JsonObject info = new JsonObject();
            info.addProperty("udid", udid);
            user.add("info", info);
        }
    }

    private void attribution(JsonObject params) {
        JsonObject attribution = new JsonObject();
        attribution.addProperty("udid", string(params, "udid"));
        attribution.add("type", params.get("type"));
        attribution.add("attribution_data", params.get("attribution_data"));
        record("attributions", attribution);
        if (params.has("attribution_data") && params.get("attribution_data").isJsonObject()) {
            attributionByUdid.put(string(params, "udid"), params.getAsJsonObject("attribution_data"));
        }
    }

    /** "campaign" with the campaign when an attribution of this udid names a known one, else "organic". */
    private JsonObject attributionInfo(String udid) {
        JsonObject attributionData = attributionByUdid.get(udid);
        JsonObject campaign = attributionData == null ? null
                : find("attributionCampaigns", "id", string(attributionData, "emma_referrer_id"));
        JsonObject info = new JsonObject();
        info.addProperty("status", campaign == null ? "organic" : "campaign");
        if (campaign != null) info.add("campaign", campaign.deepCopy());
        JsonObject result = new JsonObject();
        result.add("attributionInfo", info);
        return result;
    }

    //endregion

    //region Legacy form posts

    private String legacy(String operation, Map<String, String> form) {
        JsonObject json = form.containsKey("json") ? JsonParser.parseString(form.get("json")).getAsJsonObject() : new JsonObject();
        JsonObject entry = new JsonObject();
        entry.addProperty("operation", operation);
        entry.addProperty("apiUser", form.get("apiUser"));
        entry.addProperty("apiKey", form.get("apiKey"));
        entry.add("json", json);
        record("legacy", entry);

        switch (operation) {
            case "newregister":
            case "firstlogin":
                updateUser(json);
                return "200";
            case "updateuser":
                return updateUserAnswer(json);
            case "addpurchase":
                return addPurchase(json);
            case "updatepurchase":
                for (JsonElement element : recorded.getAsJsonArray("purchases")) {
                    JsonObject purchase = element.getAsJsonObject();
                    if (equal(string(purchase, "orderid"), string(json, "orderid"))) {
                        purchase.addProperty("estado", string(json, "estado"));
                    }
                }
                return "200";
            case "setviewed":
                JsonObject viewed = new JsonObject();
                viewed.addProperty("pushId", string(json, "pushId"));
                if (json.has("eid")) viewed.add("eid", json.get("eid"));
                record("viewed", viewed);
                return "200";
            case "deletetoken":
                for (JsonElement element : recorded.getAsJsonArray("tokens")) {
                    JsonObject token = element.getAsJsonObject();
                    if (equal(string(token, "token"), string(json, "token"))) {
                        token.addProperty("deleted", true);
                    }
                }
                return "200";
            default:
                return "404";
        }
    }

    /** Merges the posted fields into the udid's user, giving a new udid the next id. */
    private JsonObject updateUser(JsonObject json) {
        String udid = string(json, "udid");
        JsonObject user = users.get(udid);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("id", users.size() + 1);
            user.addProperty("udid", udid);
            user.add("info", new JsonObject());
            users.put(udid, user);
        }
        JsonObject info = user.getAsJsonObject("info");
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            if (!field.getKey().equals("emma_retrieve")) info.add(field.getKey(), field.getValue());
        }
        return user;
    }

    private String updateUserAnswer(JsonObject json) {
        JsonObject user = updateUser(json);
        String token = string(json, "token");
        if (token != null && !hasLiveToken(token)) {
            JsonObject record = new JsonObject();
            record.addProperty("udid", string(json, "udid"));
            record.addProperty("token", token);
            record.addProperty("token_type", string(json, "token_type"));
            record.addProperty("deleted", false);
            record("tokens", record);
        }
        if (!"yes".equals(string(json, "emma_retrieve"))) return "200";

        JsonObject response = new JsonObject();
        response.add("ideMMaUser", user.get("id"));
        response.add("info", user.getAsJsonObject("info").deepCopy());
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ok");
        answer.addProperty("error", "0");
        answer.add("response", response);
        return GSON.toJson(answer);
    }

    private boolean hasLiveToken(String token) {
        for (JsonElement element : recorded.getAsJsonArray("tokens")) {
            JsonObject record = element.getAsJsonObject();
            if (token.equals(string(record, "token")) && !record.get("deleted").getAsBoolean()) return true;
        }
        return false;
    }

    /**
     * An order whose currency is not an ISO 4217 code is refused with "400"; the library then
     * reports that the order was tracked in EUR, so it is recorded in EUR.
     */
    private String addPurchase(JsonObject json) {
        JsonObject purchase = json.deepCopy();
        String currency = string(json, "emma_currency_code");
        boolean known;
        try {
            Currency.getInstance(currency);
            known = true;
        } catch (RuntimeException e) {
            known = false;
        }
        if (!known) {
            purchase.addProperty("refusedCurrency", currency);
            purchase.addProperty("emma_currency_code", "EUR");
        }
        record("purchases", purchase);
        return known ? "200" : "400";
    }

    private String errorReport(Map<String, String> form) {
        JsonObject error = new JsonObject();
        error.addProperty("error", form.get("error"));
        record("errors", error);
        return "200";
    }

    //endregion

    //region Data helpers

    /** The first object of a data-file list whose field equals the value. */
    private JsonObject find(String list, String field, String value) {
        if (value == null || !data.has(list)) return null;
        for (JsonElement element : data.getAsJsonArray(list)) {
            if (value.equals(string(element.getAsJsonObject(), field))) return element.getAsJsonObject();
        }
        return null;
    }

    /** A copy of a data-file entry as the library reads it, without the server's own "label". */
    private static JsonObject answerCopy(JsonObject entry) {
        JsonObject copy = entry.deepCopy();
        copy.remove("label");
        return copy;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    //endregion
}
