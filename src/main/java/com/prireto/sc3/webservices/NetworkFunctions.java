/*
 * Builds the parts of signed HTTP requests for several API types and holds the shared Gson
 * instance that parses and writes API JSON. A static initializer runs the constructor once when
 * the class loads, and the constructor fills the static gson field with adapters that turn
 * enum-like API values into and out of JSON strings or integers. buildQueryString orders the
 * request parameters. generateAuthorizationString picks a header scheme for each API type and
 * signs text produced by buildSigningString or buildHeaderString. All three write a label into the
 * shared lastOperation field.
 */
package com.prireto.sc3.webservices;

import android.util.Base64;

import com.soltavia.csg4.api.base.CsgNetworkUtils;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.storage.PrivateKey;
import com.soltavia.csg4.storage.PrivateStorage;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.prireto.sc3.groups.cci.CciAction;
import com.prireto.sc3.groups.cci.CciErrorCode;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.sstack.SStack;
import com.prireto.sc3.utils.ApiVersion;
import com.prireto.sc3.utils.Utils;
import com.prireto.sc3.webservices.messaging.MessagingAPI;
import com.prireto.sc3.webservices.messaging.MessagingApiErrors;
import com.prireto.sc3.webservices.user.UserApiResponses;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkFunctions {
  /**
   * Set by the constructor, which the static initializer runs at class load, so any static method
   * here already sees it set; constructing another instance replaces it.
   */
  public static Gson gson;
  /**
   * generateAuthorizationString writes its label after calling buildSigningString or
   * buildHeaderString, so after it returns the field holds its own label and not theirs.
   */
  public static String lastOperation;

  public static String generateNonce() {
    return CsgNetworkUtils.generateRandomToken();
  }

  /**
   * Blank or null input returns false without parsing; otherwise the text must pass Gson and then
   * parse as an org.json object or, failing that, as an array. Example: "[1,2]" passes Gson, makes
   * JSONObject throw, then parses as a JSONArray and returns true.
   */
  public static boolean isValidJsonResponse(String str) {
    if (str == null || str.trim().isEmpty()) {
      Logger.logMessage(NetworkFunctions.class.getName(), "Empty response received");
      return false;
    }
    try {
      // A Gson failure is not a JSONException, so it lands in the general catch below and the
      // array fallback is never tried.
      gson.fromJson(str, Object.class);
      new JSONObject(str);
      return true;
    } catch (JSONException e) {
      try {
        new JSONArray(str);
        return true;
      } catch (JSONException e2) {
        Logger.logMessage(NetworkFunctions.class.getName(), String.format("Unable to parse json response (JSONException). %s", new Object[]{e2.getMessage()}));
        return false;
      }
    } catch (Exception exc) {
      Logger.logMessage(NetworkFunctions.class.getName(), String.format("Unable to parse json response (general exception). %s", new Object[]{exc.getMessage()}));
      return false;
    }
  }

  /**
   * Works on a copy, so the caller's map is not changed; the entry order of the copy decides the
   * order of the pairs.
   */
  public static String buildQueryString(Map<String, String> map) {
    Map<String, String> linkedHashMap = new LinkedHashMap(map);
    // Removing a key and putting it back moves it to the end of the LinkedHashMap order. Example:
    // entries uid=7, did=3, a=1 become a=1, did=3, uid=7, and with version support the result is
    // "a=1&did=3&uid=7&rnd=" followed by a fresh token.
    if (linkedHashMap.containsKey("did")) {
      linkedHashMap.put("did", linkedHashMap.remove("did"));
    }
    if (linkedHashMap.containsKey("uid")) {
      linkedHashMap.put("uid", linkedHashMap.remove("uid"));
    }
    if (ApiVersion.isSupported()) {
      linkedHashMap.put("rnd", generateNonce());
    }
    StringBuilder queryString = new StringBuilder();
    Iterator it = linkedHashMap.entrySet().iterator();
    while (true) {
      it.hasNext();
      if (!it.hasNext()) {
        break;
      }
      Map.Entry entry = (Map.Entry) it.next();
      // Keys and values are appended as given, with no URL encoding.
      queryString.append((String) entry.getKey());
      queryString.append('=');
      queryString.append((String) entry.getValue());
      // '&' goes only between pairs, so there is none at the end, and an empty map with no nonce
      // gives an empty string.
      if (it.hasNext()) {
        queryString.append('&');
      }
    }
    queryString.toString();
    return queryString.toString();
  }

  /**
   * Message, contact and attachment requests sign the full signing string, body hash and token
   * included, with hmacSha256Base64. USER GET sends the path as a Basic credential. Other USER
   * methods sign the shorter header string with hmacSha256Encoded. Any other type gives a null
   * header.
   */
  public static String generateAuthorizationString(String method, String urlPathResource, String date, ApiRequest.APIType type, String body) {
    String authHeader;
    // The stored signalling token is read only for a registered user; otherwise an empty string is
    // passed, so the signing string ends after the body hash line.
    String signalingToken = CsgProvider.INSTANCE.getUserRegistered() ? PrivateStorage.INSTANCE.getString(PrivateKey.USER_SIGNALLING_TOKEN).trim() : "";
    try {

      switch (type) {
        case ATTACHMENT:
        case CONTACT:
        case MESSAGING:
          // Flag 2 is Android's Base64.NO_WRAP, which keeps line breaks out of the encoded part of
          // the header.
          authHeader = "Prireto " + new String(Base64.encode(Utils.xorWithKey("").getBytes("UTF-8"), 2)).trim() + ":" + Utils.hmacSha256Base64(buildSigningString(method, urlPathResource, date, body, signalingToken)).trim();
          break;
        case USER:
          if (method.equals("GET")) {
            authHeader = "Basic " + urlPathResource;
          } else {
            authHeader = "Prireto " + new String(Base64.encode(Utils.xorWithKey("").getBytes("UTF-8"), 2)).trim() + ":" + Utils.hmacSha256Encoded(buildHeaderString(method, urlPathResource, date)).trim();
          }
          break;
        default:
          authHeader = null;
          break;
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      authHeader = null;
    }

    lastOperation = "NetworkFunctions.generateAuthorizationString()";
    // The formatted value is returned only when the path is not blank, the header is not blank and
    // the API version is supported; otherwise the header is returned as it is. The argument passed
    // is the text after the first '?', for example "a=1" from "/v1/m?a=1"; with no '?', indexOf
    // gives -1 and the whole path is passed.
    return (urlPathResource != null && !urlPathResource.trim().isEmpty() && !authHeader.trim().isEmpty() && ApiVersion.isSupported()) ? String.format("", authHeader, urlPathResource.substring(urlPathResource.indexOf("?") + 1)) : authHeader;
  }

  /**
   * Method, content type, date and path each end with a newline, then the HMAC of the body and
   * another newline, then the seed with no newline after it. Example: ("POST", "/m", "D", null,
   * "tok") gives "POST\nContent-Type: application/json\nDate: D\n/m\n", then the HMAC of "" and
   * "\n", then "tok".
   */
  public static String buildSigningString(String method, String urlPathAndQuery, String date, String strBody, String strbase64Seed) {
    lastOperation = "NetworkFunctions.getHeaderApi()";
    String signingString = null;
    String requestLine = method + '\n' + "Content-Type: application/json" + '\n' + "Date: " + date + '\n' + urlPathAndQuery + '\n';

    if (strBody != null) {
      signingString = new StringBuilder(requestLine).append(Utils.hmacSha256Base64(strBody)).append("\n").toString();
    } else {
      signingString = new StringBuilder(requestLine).append(Utils.hmacSha256Base64("")).append("\n").toString();
    }

    if (strbase64Seed != null) {
      signingString = signingString + strbase64Seed;
    }

    return signingString;
  }

  /**
   * Same first lines as buildSigningString, but with no newline after the path and no body hash or
   * seed; used by USER requests other than GET.
   */
  public static String buildHeaderString(String method, String urlPathAndQuery, String date) {
    lastOperation = "NetworkFunctions.getHeaderApi()";
    String requestLine = method + '\n' + "Content-Type: application/json" + '\n' + "Date: " + date + '\n' + urlPathAndQuery;
    // Debug text is built but not used
    new StringBuilder("HTTP Header:\n").append(requestLine).toString();
    return requestLine;
  }

  static {
    // Created only for the constructor's side effect of setting gson.
    new NetworkFunctions();
  }

  public NetworkFunctions() {
    GsonBuilder builder = new GsonBuilder();

    builder.registerTypeAdapter(UserApiResponses.Responses.class, new UserAPIErrorDeserializer());
    builder.registerTypeAdapter(MessagingApiErrors.class, new MessagingAPIErrorDeserializer());
    builder.registerTypeAdapter(MessagingAPI.MimeType.class, new MimeTypeDeserializer());
    builder.registerTypeAdapter(MessagingAPI.Status.class, new StatusDeserializer());
    builder.registerTypeAdapter(SStack.NotificationType.class, new NotificationTypeDeserializer());
    builder.registerTypeAdapter(CciErrorCode.class, new CciErrorCodeDeserializer());
    builder.registerTypeAdapter(CciAction.class, new CciActionsDeserializer());

    // MimeType, Status and CciAction get both a deserializer and a serializer, so those values are
    // read and written in the same string form.
    builder.registerTypeAdapter(MessagingAPI.MimeType.class, new MimeTypeSerializer());
    builder.registerTypeAdapter(MessagingAPI.Status.class, new StatusSerializer());
    builder.registerTypeAdapter(CciAction.class, new CciActionSerializer());

    // Field names without an explicit JSON name are mapped in both directions, for example userId
    // to "user_id".
    builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);

    Gson tempGson = builder.create();

    gson = tempGson;
  }

  /**
   * Like the adapters below, this is an inner class, so it needs an enclosing instance, which the
   * constructor supplies.
   */
  public class UserAPIErrorDeserializer implements JsonDeserializer {
    public UserAPIErrorDeserializer() {
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      return UserApiResponses.Responses.getResponse(json.getAsString());
    }
  }

  public class MessagingAPIErrorDeserializer implements JsonDeserializer {
    public MessagingAPIErrorDeserializer() {
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      return MessagingApiErrors.getErrorFromCode(json.getAsString());
    }
  }

  public class MimeTypeDeserializer implements JsonDeserializer {
    public MimeTypeDeserializer() {
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      return MessagingAPI.MimeType.getMimeType(json.getAsString());
    }
  }

  public class StatusDeserializer implements JsonDeserializer {
    public StatusDeserializer() {
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      return MessagingAPI.Status.getStatus(json.getAsString());
    }
  }

  public class NotificationTypeDeserializer implements JsonDeserializer {
    public NotificationTypeDeserializer() {
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      return SStack.NotificationType.fromValue(json.getAsString());
    }
  }

  public class CciErrorCodeDeserializer implements JsonDeserializer {
    public CciErrorCodeDeserializer() {
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      // Read as an integer, unlike the other adapters, which read the element as a string.
      return CciErrorCode.fromCode(json.getAsInt());
    }
  }

  public class CciActionsDeserializer implements JsonDeserializer {
    public CciActionsDeserializer() {
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      return CciAction.getAction(json.getAsString());
    }
  }

  public class StatusSerializer implements JsonSerializer {
    public StatusSerializer() {
    }

    /**
     * Typed overload; the Object override below casts and delegates to it, because the raw
     * JsonSerializer interface passes Object.
     */
    public JsonElement serialize(MessagingAPI.Status src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(src.getType());
    }

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
      return this.serialize((MessagingAPI.Status) src, typeOfSrc, context);
    }
  }


  public class MimeTypeSerializer implements JsonSerializer {
    public MimeTypeSerializer() {
    }

    public JsonElement serialize(MessagingAPI.MimeType src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(src.getType());
    }

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
      return this.serialize((MessagingAPI.MimeType) src, typeOfSrc, context);
    }
  }

  public class CciActionSerializer implements JsonSerializer {
    public CciActionSerializer() {
    }

    /**
     * Writes the value returned by getAction, the same kind of string that CciActionsDeserializer
     * passes to getAction when reading.
     */
    public JsonElement serialize(CciAction src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(src.getAction());
    }

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
      return this.serialize((CciAction) src, typeOfSrc, context);
    }
  }

}
