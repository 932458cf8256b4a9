/*
 * Sends requests to an activation service at one HTTPS origin and returns each JSON reply as a
 * parsed object. Every public method picks an HTTP method, a path, an optional JSON body and an
 * optional device token. All but receipt and qr go through json. open builds the connection and
 * writes any body. result checks the reply, and the connection is disconnected in a finally block.
 * Replies outside 2xx become ApiError, whose text comes from message.
 */
package com.draretra.frytally;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** HTTPS client for the activation service; redirects are not followed. */
public final class ActivationClient {
  /**
   * Thrown for every status outside 200-299. code stays an empty string unless the error body held
   * a short lowercase code, and the exception message is built from both by message.
   */
  public static final class ApiError extends IOException {
    public final int status;
    public final String code;

    ApiError(int status, String code) {
      super(message(status, code));
      this.status = status;
      this.code = code;
    }
  }

  /**
   * Holds only a scheme and host, as checked by validOrigin, so paths are appended directly, e.g.
   * origin + "/v1/catalog".
   */
  private final String origin;

  public ActivationClient(String origin) {
    if (!validOrigin(origin)) {
      throw new IllegalArgumentException("Activation service is not configured.");
    }
    this.origin = origin;
  }

  public static boolean validOrigin(String value) {
    try {
      URI uri = new URI(value);
      return "https".equals(uri.getScheme())
          && uri.getHost() != null
          && uri.getUserInfo() == null
          && (uri.getPort() == -1 || uri.getPort() == 443)
          && uri.getRawQuery() == null
          && uri.getRawFragment() == null
          && (uri.getPath() == null || uri.getPath().isEmpty());
    } catch (Exception ignored) {
      return false;
    }
  }

  public JSONObject catalog() throws Exception {
    return json("GET", "/v1/catalog", null, null);
  }

  public JSONObject quote(String requestJson) throws Exception {
    return json("POST", "/v1/upgrade-quote", requestJson, null);
  }

  public JSONObject create(String requestJson) throws Exception {
    return json("POST", "/v1/orders", requestJson, null);
  }

  public JSONObject account(String operation, String requestJson) throws Exception {
    return account(operation, requestJson, false);
  }

  public JSONObject playAccount(String operation, String requestJson) throws Exception {
    return account(operation, requestJson, true);
  }

  /**
   * Only the six listed operations are accepted, so the operation cannot add other path segments.
   * playPath picks the /v1/play/account/ prefix, which also raises open's body limit from 4096 to
   * 32768 bytes.
   */
  private JSONObject account(String operation, String requestJson, boolean playPath)
      throws Exception {
    List<String> operations =
        Arrays.asList("start", "poll", "confirm", "cancel", "status", "restore");
    if (!operations.contains(operation)) {
      throw new IllegalArgumentException("Unknown account operation.");
    }
    return json(
        "POST",
        (playPath ? "/v1/play/account/" : "/v1/account/") + operation,
        requestJson,
        null);
  }

  /**
   * catalog is sent as GET. The other three are sent as POST and get the 32768-byte body limit
   * that open gives /v1/play/ paths.
   */
  public JSONObject play(String operation, String requestJson) throws Exception {
    if (!Arrays.asList("catalog", "quote", "verify", "restore").contains(operation)) {
      throw new IllegalArgumentException("Unknown Play operation.");
    }
    return json(operation.equals("catalog") ? "GET" : "POST",
        "/v1/play/" + operation, requestJson, null);
  }

  public JSONObject status(String orderId, String deviceToken) throws Exception {
    return json("GET", path(orderId), null, deviceToken);
  }

  public JSONObject payment(String orderId, String deviceToken, String requestJson)
      throws Exception {
    return json("POST", path(orderId) + "/payment", requestJson, deviceToken);
  }

  /**
   * Uploads raw receipt bytes with the caller's content type instead of a JSON body. It bypasses
   * json but shares open, result and the disconnect; open gets a null body, so this method writes
   * the output itself.
   */
  public JSONObject receipt(
      String orderId, String deviceToken, String contentType, byte[] bytes) throws Exception {
    // These checks run before open, so an order id they reject throws without contacting the
    // service.
    ReceiptRules.payload(contentType, bytes);
    if (!ReceiptRules.order(orderId)) throw new IllegalArgumentException("Invalid saved order.");
    HttpsURLConnection connection = open(
        "POST", path(orderId) + "/receipt", null, deviceToken);
    try {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", contentType);
      // Fixed-length streaming sends a Content-Length of bytes.length rather than buffering the
      // body in the connection.
      connection.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
      return result(connection);
    } finally { connection.disconnect(); }
  }

  private String path(String orderId) {
    // Requires exactly 36 lowercase hex digits or hyphens, the length of a hyphenated UUID; any
    // other id throws before it is placed in the URL.
    if (!orderId.matches("[0-9a-f-]{36}")) {
      throw new IllegalArgumentException("Invalid saved request.");
    }
    return "/v1/orders/" + orderId;
  }

  /**
   * Configures the connection and, when a JSON body is given, sends it; the caller must read the
   * reply and disconnect. Redirects are turned off, so a redirect reply reaches result as a
   * non-2xx status and becomes ApiError.
   */
  private HttpsURLConnection open(
      String method, String path, String requestJson, String deviceToken) throws Exception {
    HttpsURLConnection connection =
        (HttpsURLConnection) new URL(origin + path).openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(15_000);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Accept", "application/json");
    connection.setUseCaches(false);
    if (deviceToken != null) {
      // The token must be 43 URL-safe Base64 characters, the unpadded length for 32 bytes. A
      // mismatch throws, with no message, before anything is written.
      if (!deviceToken.matches("[A-Za-z0-9_-]{43}")) {
        throw new IllegalArgumentException();
      }
      connection.setRequestProperty("Authorization", "Bearer " + deviceToken);
    }
    if (requestJson != null) {
      byte[] body = requestJson.getBytes(StandardCharsets.UTF_8);
      // The limit counts UTF-8 bytes, not characters: 4096 bytes, or 32768 for paths under
      // /v1/play/.
      if (body.length > (path.startsWith("/v1/play/") ? 32_768 : 4_096)) {
        throw new IllegalArgumentException("Request is too long.");
      }
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setFixedLengthStreamingMode(body.length);
      // The body is written here, so the request is already sent when open returns, and result
      // only reads the reply.
      try (OutputStream output = connection.getOutputStream()) { output.write(body); }
    }
    return connection;
  }

  /**
   * Reads the whole stream into memory and closes it. It throws as soon as the total would pass
   * hardLimit: with a 4096 limit, 4000 bytes read plus a 200-byte chunk throws.
   */
  private byte[] read(InputStream stream, int hardLimit) throws IOException {
    try (InputStream input = stream;
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4_096];
      int read;
      while ((read = input.read(buffer)) != -1) {
        if (output.size() + read > hardLimit) {
          throw new IOException("Activation response is too large.");
        }
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  private JSONObject json(
      String method, String path, String requestJson, String deviceToken) throws Exception {
    HttpsURLConnection connection = open(method, path, requestJson, deviceToken);
    try {
      return result(connection);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Any failure while reading or parsing the error body is swallowed, so the ApiError still
   * carries the status, with an empty code.
   */
  private JSONObject result(HttpsURLConnection connection) throws Exception {
    int status = connection.getResponseCode();
    if (status < 200 || status > 299) {
      String error = "";
      try (InputStream stream = connection.getErrorStream()) {
        if (stream != null) {
          Object parsed = new JSONObject(
              new String(read(stream, 4_096), StandardCharsets.UTF_8)).opt("error");
          // Only a string of 1-80 lowercase letters, digits or underscores is kept, because a kept
          // code can appear in the generic text from message.
          if (parsed instanceof String && ((String) parsed).matches("[a-z0-9_]{1,80}")) {
            error = (String) parsed;
          }
        }
      } catch (Exception ignored) { }
      throw new ApiError(status, error);
    }
    String contentType = connection.getContentType();
    // A success must declare a JSON content type, checked case-insensitively and allowing
    // parameters such as a charset. The body is then capped at 32768 bytes.
    if (contentType == null || !contentType.toLowerCase(Locale.US).startsWith("application/json")) {
      throw new IOException("Unexpected activation response.");
    }
    return new JSONObject(
        new String(read(connection.getInputStream(), 32_768), StandardCharsets.UTF_8));
  }

  /**
   * Maps known error codes to fixed sentences. Any other code, or an empty one, gets a generic
   * line; for example, status 503 with code "busy" gives "Activation service returned 503 (busy).
   * ...".
   */
  private static String message(int status, String error) {
    if (error.equals("recovery_required")) {
      return "This install needs same-phone recovery review. Your current offline access is retained.";
    }
    if (error.equals("quote_changed")) {
      return "The upgrade quote changed before the order was created. Tap Check again for the current quote.";
    }
    if (error.equals("account_required")) {
      return "Sign in or register with Google before creating a paid order. Existing offline access is retained.";
    }
    if (error.equals("pending_order_requires_review")) {
      return "Finish the existing payment or recovery review before linking this installation."
          + " The saved order and offline access are retained.";
    }
    if (error.equals("flow_expired")) {
      return "Sign-in expired. Cancel sign-in, then start again. Your offline access is retained.";
    }
    if (error.equals("no_account_entitlement")) {
      return "No paid Android purchase was found for this account. Existing offline access"
          + " is retained; contact the owner if a purchase needs review.";
    }
    if (error.equals("account_mismatch")
        || error.equals("installation_conflict")
        || error.equals("account_merge_review_required")) {
      return "This account and installation need owner review before they can be linked."
          + " Your purchase credit and offline access are retained.";
    }
    if (error.equals("account_not_configured")) {
      return "Account sign-in is not configured yet. Existing offline access and the saved sign-in are retained.";
    }
    return "Activation service returned " + status
        + (error.isEmpty() ? "" : " (" + error + ")")
        + ". Your current access and saved request are retained.";
  }

  /**
   * Fetches a payment QR image without JSON handling. Only status 200 is accepted, the content
   * type must equal image/png or image/jpeg with no parameters, and at most 512 KiB is read.
   */
  public byte[] qr() throws Exception {
    HttpsURLConnection connection = open("GET", "/v1/payment-qr", null, null);
    try {
      if (connection.getResponseCode() != 200) {
        throw new IOException("Bank QR is unavailable.");
      }
      String contentType = connection.getContentType();
      if (!"image/png".equals(contentType) && !"image/jpeg".equals(contentType)) {
        throw new IOException("Unexpected bank QR format.");
      }
      return read(connection.getInputStream(), 512 * 1024);
    } finally {
      connection.disconnect();
    }
  }
}
