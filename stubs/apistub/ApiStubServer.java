// Stand-in for the app's HTTP API, which cannot be reached here: the data traffic (GET) and coupon
// status (POST) endpoints that the widgets call, written from what the app sends and parses. It
// holds the account's lines in memory and listens on a free port of 127.0.0.1; the app's own
// settings (WidgetStorage.setApiDomain) point at getBaseUrl().
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiStubServer {
  public static final String DATA_TRAFFIC_PATH = "/api/dataTraffic";
  public static final String COUPON_STATUS_PATH = "/api/couponStatus";

  /** One line of the account with this month's data. */
  private static final class Line {
    String number, serviceCode, lineServiceCode, planName, telNo, serviceStatus;
    double availableDataTraffic, maxDataTraffic;
    int couponStatus;
  }

  private final String token;
  /** serviceCode to plan code of each data-sharing service; lines of other codes stand alone. */
  private final Map<String, String> services = new LinkedHashMap<>();
  private final List<Line> lines = new ArrayList<>();
  private final AtomicInteger requestCount = new AtomicInteger();
  private HttpServer server;

  /** Requests must carry this token in their Authorization header. */
  public ApiStubServer(String token) {
    this.token = token;
  }

  public synchronized void addService(String serviceCode, String planCode) {
    services.put(serviceCode, planCode);
  }

  public synchronized void addLine(String number, String serviceCode, String lineServiceCode, String planName,
      String telNo, String serviceStatus, double availableDataTraffic, double maxDataTraffic, int couponStatus) {
    Line line = new Line();
    line.number = number;
    line.serviceCode = serviceCode;
    line.lineServiceCode = lineServiceCode;
    line.planName = planName;
    line.telNo = telNo;
    line.serviceStatus = serviceStatus;
    line.availableDataTraffic = availableDataTraffic;
    line.maxDataTraffic = maxDataTraffic;
    line.couponStatus = couponStatus;
    lines.add(line);
  }

  public synchronized int getCouponStatus(String lineServiceCode) {
    return find(null, lineServiceCode).couponStatus;
  }

  /** How many requests reached the server. */
  public int getRequestCount() {
    return requestCount.get();
  }

  public void start() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext(DATA_TRAFFIC_PATH, exchange -> handle(exchange, "GET"));
    server.createContext(COUPON_STATUS_PATH, exchange -> handle(exchange, "POST"));
    server.start();
  }

  public String getBaseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange, String method) throws IOException {
    requestCount.incrementAndGet();
    int status;
    String body;
    try {
      if (!method.equals(exchange.getRequestMethod())) {
        status = 405;
        body = error("method not allowed");
      } else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
        status = 401;
        body = error("unauthorized");
      } else if ("GET".equals(method)) {
        status = 200;
        body = dataTraffic(query(exchange.getRequestURI().getRawQuery())).toString();
      } else {
        JSONObject request = new JSONObject(
            new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Line line = setCouponStatus(request.getString("serviceCode"), request.getString("lineServiceCode"),
            request.getInt("couponStatus"));
        status = line != null ? 200 : 404;
        body = line != null
            ? new JSONObject().put("lineServiceCode", line.lineServiceCode).put("couponStatus", line.couponStatus).toString()
            : error("line not found");
      }
    } catch (JSONException e) {
      status = 400;
      body = error("bad request");
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String error(String message) {
    return "{\"error\":\"" + message + "\"}";
  }

  /** "Bearer <token>,appVersion=<version>" */
  private boolean authorized(String authorization) {
    if (authorization == null || !authorization.startsWith("Bearer ")) return false;
    int version = authorization.indexOf(",appVersion=");
    return version > 0 && token.equals(authorization.substring("Bearer ".length(), version));
  }

  private static Map<String, String> query(String rawQuery) {
    Map<String, String> params = new HashMap<>();
    if (rawQuery == null) return params;
    for (String pair : rawQuery.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return params;
  }

  /**
   * The service that holds the main line goes in mainHdd, the other services in hddList, each with
   * its lines; lines of no service go in hdcList.
   */
  private synchronized JSONObject dataTraffic(Map<String, String> params) throws JSONException {
    Line main = find(null, params.get("mainLineServiceCode"));
    JSONArray mainHdd = new JSONArray();
    JSONArray hddList = new JSONArray();
    JSONArray hdcList = new JSONArray();
    for (Map.Entry<String, String> service : services.entrySet()) {
      JSONArray serviceLines = new JSONArray();
      for (Line line : lines) {
        if (service.getKey().equals(line.serviceCode)) serviceLines.put(toJson(line));
      }
      JSONObject hdd = new JSONObject().put("serviceCode", service.getKey())
          .put("planCode", service.getValue()).put("lineServiceCodeList", serviceLines);
      (main != null && service.getKey().equals(main.serviceCode) ? mainHdd : hddList).put(hdd);
    }
    for (Line line : lines) {
      if (!services.containsKey(line.serviceCode)) hdcList.put(toJson(line));
    }
    return new JSONObject().put("dataTraffic",
        new JSONObject().put("mainHdd", mainHdd).put("hddList", hddList).put("hdcList", hdcList));
  }

  private static JSONObject toJson(Line line) throws JSONException {
    JSONObject thisMonth = new JSONObject()
        .put("availableDataTraffic", String.valueOf(line.availableDataTraffic))
        .put("availableDataTrafficUnit", "GB")
        .put("maxDataTraffic", line.maxDataTraffic)
        .put("maxDataTrafficUnit", "GB")
        .put("couponStatus", line.couponStatus);
    return new JSONObject().put("number", line.number).put("serviceCode", line.serviceCode)
        .put("lineServiceCode", line.lineServiceCode).put("planName", line.planName)
        .put("telNo", line.telNo).put("serviceStatus", line.serviceStatus)
        .put("thisMonthDataList", thisMonth);
  }

  private synchronized Line setCouponStatus(String serviceCode, String lineServiceCode, int couponStatus) {
    Line line = find(serviceCode, lineServiceCode);
    if (line != null) line.couponStatus = couponStatus;
    return line;
  }

  /** The line with that code (and, when given, that service code), or null. */
  private Line find(String serviceCode, String lineServiceCode) {
    for (Line line : lines) {
      if (line.lineServiceCode.equals(lineServiceCode)
          && (serviceCode == null || serviceCode.equals(line.serviceCode))) {
        return line;
      }
    }
    return null;
  }
}
