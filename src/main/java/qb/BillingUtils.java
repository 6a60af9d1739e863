/*
 * Static helpers used around replying. They fill a reply's tags and get a reply from OpenAI chat
 * completions, from a rule's webhook or from a Dialogflow v2 agent. They also pause replying
 * through a private file and tell the listener service and the UI. Every HTTP call goes through
 * request, which returns {status, body} and leaves the status check to the caller. The AI calls
 * also route their URL through serviceUrl. Each reply helper catches all exceptions and turns
 * failure into null or the configured error reply, and several replies are joined with "<#>".
 */
package qb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import syvovex.autoresponderforfb.NotificationReceiver;
import tags.TagItem;

public final class BillingUtils {

    /**
     * System property that points the AI services (OpenAI, Dialogflow) at another server, for
     * example "http://127.0.0.1:8089". Unset, the services' real addresses are used.
     */
    public static final String AI_BASE_URL_PROPERTY = "syvovex.ai_base_url";

    /**
     * The tags a reply can hold, in the order of the values replaceVariables puts in.
     */
    private static final String[] TAGS = {"%message%", "%sender%", "%group_participant%", "%rule_id%",
            "%rule_received_message%", "%rule_pattern_matching%", "%received_count_sender%", "%reply_count_sender%"};

    private BillingUtils() {
    }

    /**
     * Puts the values about the message, its sender and the rule in place of their tags, after
     * the stored answer replacements (%name% becomes the replacement's text).
     */
    public static String replaceVariables(Context context, SharedPreferences settings, SQLiteDatabase database, String message,
                                          int ruleId, String ruleReceivedMessage, String text, String patternMatching,
                                          String sender, String participant, long processingTime, int receivedCount, int replyCount) {
        // A null reply text stays null and no query is made.
        if (text == null) {
            return null;
        }
        // Stored replacements run first, in order_id order, so a replacement's text may hold
        // built-in tags, which the loop below then fills. Each replacement also sees the output of
        // earlier ones. Example: name "greet" with replacement "Hi %sender%" turns "%greet%!" into
        // "Hi %sender%!", and then into "Hi " plus the sender.
        Cursor cursor = database.query("answer_replacements", new String[]{"name", "replacement"}, null, null, null, null, "order_id");
        while (cursor.moveToNext()) {
            String replacement = cursor.getString(cursor.getColumnIndexOrThrow("replacement"));
            // A null replacement counts as empty text. replace swaps every occurrence and takes
            // the name literally, not as a pattern.
            text = text.replace("%" + cursor.getString(cursor.getColumnIndexOrThrow("name")) + "%", replacement == null ? "" : replacement);
        }
        cursor.close();
        // Must stay in the order of TAGS, because index i here fills tag i. The ints become
        // decimal text, so ruleId 7 fills %rule_id% with "7".
        String[] values = {message, sender, participant, String.valueOf(ruleId), ruleReceivedMessage, patternMatching,
                String.valueOf(receivedCount), String.valueOf(replyCount)};
        for (int i = 0; i < TAGS.length; i++) {
            // A null value empties its tag rather than leaving it in the text.
            text = text.replace(TAGS[i], values[i] == null ? "" : values[i]);
        }
        return text;
    }

    /**
     * Each built-in tag is offered with name and value both set to the tag text itself, in TAGS
     * order. A fresh list is built on each call.
     */
    public static ArrayList<TagItem> getDefaultTags(Context context) {
        ArrayList<TagItem> tags = new ArrayList<>();
        for (String tag : TAGS) {
            TagItem item = new TagItem();
            item.setName(tag);
            item.setValue(tag);
            tags.add(item);
        }
        return tags;
    }

    /**
     * Writes only when the stored flag differs, so repeated calls with the same state cause no
     * write. apply saves in the background.
     */
    public static void syncPremiumState(Context context, SharedPreferences settings, SharedPreferences.Editor editor, boolean premium) {
        if (settings.getBoolean("premium", false) != premium) {
            editor.putBoolean("premium", premium);
            editor.apply();
        }
    }

    /**
     * The "paused" file stops replying; the listener drops its notification.
     */
    public static void pause(Context context) {
        // The empty private file is the pause marker and its contents don't matter. If creating it
        // fails, the error is logged and the listener is still told to disable.
        try {
            context.openFileOutput("paused", Context.MODE_PRIVATE).close();
        } catch (IOException e) {
            Log.e("BillingUtils", "pause failed", e);
        }
        tellListener(context, ".DISABLE_ACTION");
    }

    public static void unpause(Context context) {
        // Deleting a file that isn't there just returns false, so unpausing twice has no further
        // effect.
        context.getFileStreamPath("paused").delete();
        tellListener(context, ".ENABLE_ACTION");
    }

    private static void tellListener(Context context, String action) {
        try {
            // An explicit intent to the NotificationReceiver service, whose action is the package
            // name followed by the suffix.
            context.startService(new Intent(context, NotificationReceiver.class).setAction(context.getPackageName() + action));
        } catch (RuntimeException e) {
            // not allowed from the background: the listener reads the file on its next start
            Log.w("BillingUtils", "listener not told " + action, e);
        }
    }

    /**
     * Tells an open MainActivity whether replying is paused.
     */
    public static void updateServiceState(Context context) {
        // setPackage keeps the broadcast inside this app. The extra reports whether the pause file
        // exists at the moment of sending.
        Intent intent = new Intent(context.getPackageName() + ".updateui");
        intent.setPackage(context.getPackageName());
        intent.putExtra("paused", context.getFileStreamPath("paused").exists());
        context.sendBroadcast(intent);
    }

    public static void notifyEnabledChanged(Context context) {
        // Sends the same broadcast as updateServiceState, which reports only the pause file.
        updateServiceState(context);
    }

    /**
     * Asks OpenAI's chat completions for the reply to the prompt (its tags already replaced). A
     * policy violation gives the violation reply and any failure the error reply; an empty
     * error reply gives null (no reply).
     */
    public static String buildCustomReply(Context context, FirebaseAnalytics analytics, String prompt, String apiKey, String model,
                                          String violationReply, String errorReply, String prefix, String maxTokens,
                                          String temperature, String topP, String stopSequences, String presencePenalty,
                                          String frequencyPenalty) {
        try {
            JSONObject body = new JSONObject();
            body.put("model", model.trim());
            // The whole prompt goes as one user message, and the trimmed model name selects the
            // model.
            body.put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", prompt)));
            // Optional numbers are added only when not blank, so "256" sends max_tokens 256. Text
            // that isn't a number throws and ends in the error reply.
            if (!maxTokens.trim().isEmpty()) {
                body.put("max_tokens", Integer.parseInt(maxTokens.trim()));
            }
            putDecimal(body, "temperature", temperature);
            putDecimal(body, "top_p", topP);
            putDecimal(body, "presence_penalty", presencePenalty);
            putDecimal(body, "frequency_penalty", frequencyPenalty);
            JSONArray stop = new JSONArray();
            // Stop sequences are separated by "//", so "bye//END" sends ["bye","END"]. Empty
            // pieces are skipped, and no stop field is sent when none remain.
            for (String sequence : StringUtils.splitByWholeSeparator(stopSequences, "//")) {
                if (!sequence.isEmpty()) {
                    stop.put(sequence);
                }
            }
            if (stop.length() > 0) {
                body.put("stop", stop);
            }
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Authorization", "Bearer " + apiKey.trim());
            // The URL passes through serviceUrl, so the system property can send the call to
            // another server.
            String[] response = request("POST", serviceUrl("https://api.openai.com/v1/chat/completions"), headers, body.toString(), "application/json");
            if (!response[0].equals("200")) {
                Log.e("BillingUtils", "gpt3 error " + response[0] + ": " + response[1]);
                // An empty error reply means no reply at all (null).
                return errorReply.isEmpty() ? null : errorReply;
            }
            // Only the first choice is read. An answer without choices throws and ends in the
            // error reply.
            JSONObject choice = new JSONObject(response[1]).getJSONArray("choices").getJSONObject(0);
            // Logged for every 200 answer that parses, including filtered and empty ones.
            logEvent(analytics, "gpt_reply");
            if ("content_filter".equals(choice.optString("finish_reason"))) {
                // violationReply is returned as given, without the prefix, even when it is empty.
                return violationReply;
            }
            String answer = choice.getJSONObject("message").optString("content").trim();
            if (answer.isEmpty()) {
                return errorReply.isEmpty() ? null : errorReply;
            }
            // The prefix goes before the trimmed answer, so prefix "Bot: " and answer " Hi " give
            // "Bot: Hi".
            return prefix + answer;
        } catch (Exception e) {
            Log.e("BillingUtils", "gpt3 failed", e);
            return errorReply.isEmpty() ? null : errorReply;
        }
    }

    /**
     * A blank value leaves the field out, and "0.7" puts 0.7. Non-numeric text throws
     * NumberFormatException to the caller's catch.
     */
    private static void putDecimal(JSONObject body, String name, String value) throws Exception {
        if (!value.trim().isEmpty()) {
            body.put(name, Double.parseDouble(value.trim()));
        }
    }

    /**
     * POSTs the message to the rule's webhook, stored as url[<#>user<#>password](<##>name[<#>value])*,
     * and returns the replies of its JSON answer joined with "<#>", or null when there are none.
     */
    public static String requestWebhookReply(Context context, FirebaseAnalytics analytics, String packageName, int ruleId,
                                             String message, String sender, boolean isGroup, String participant, String ruleText,
                                             boolean isTest, SharedPreferences settings, SQLiteDatabase database,
                                             String receivedMessage, String patternMatching, int receivedCount, int replyCount) {
        try {
            // Example: "URL<#>u<#>p<##>X-Key<#>%sender%" gives target {URL, u, p} and one header,
            // X-Key, filled with the sender.
            String[] segments = ruleText.split("<##>");
            String[] target = segments[0].split("<#>");
            Map<String, String> headers = new LinkedHashMap<>();
            // Basic auth is added only when both user and password are non-empty. Credentials are
            // UTF-8, Base64-encoded without line breaks.
            if (target.length > 2 && !target[1].isEmpty() && !target[2].isEmpty()) {
                headers.put("Authorization", "Basic " + Base64.encodeToString((target[1] + ":" + target[2]).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            for (int i = 1; i < segments.length; i++) {
                String[] header = segments[i].split("<#>");
                // Header values may hold tags, so answer replacements apply to them too, and a
                // header with no value is sent empty. A later header with the same trimmed name
                // replaces an earlier one, including an Authorization header set above.
                String value = header.length > 1 ? replaceVariables(context, settings, database, message, ruleId, receivedMessage, header[1],
                        patternMatching, sender, participant, -1L, receivedCount, replyCount) : "";
                headers.put(header[0].trim(), value);
            }
            JSONObject body = new JSONObject();
            body.put("app", packageName);
            body.put("rule_id", ruleId);
            body.put("message", message);
            body.put("sender", sender);
            body.put("is_group", isGroup);
            // The participant is sent only for groups; otherwise it is an empty string.
            body.put("group_participant", isGroup ? participant : "");
            body.put("received_count", receivedCount);
            body.put("reply_count", replyCount);
            body.put("is_test", isTest);
            // The webhook URL is used as stored and does not pass through serviceUrl.
            String[] response = request("POST", target[0].trim(), headers, body.toString(), "application/json");
            if (!response[0].equals("200")) {
                Log.e("BillingUtils", "webhook answered " + response[0]);
                return null;
            }
            // The answer must be an object with a "replies" array, or the catch returns null. Each
            // element may be an object with a "message" string or a plain string, and blank ones
            // are dropped. Example: [{"message":"Hi"}," ","Bye"] gives "Hi<#>Bye".
            JSONArray replies = new JSONObject(response[1]).getJSONArray("replies");
            ArrayList<String> messages = new ArrayList<>();
            for (int i = 0; i < replies.length(); i++) {
                JSONObject reply = replies.optJSONObject(i);
                String text = reply != null ? reply.optString("message") : replies.optString(i);
                if (!text.trim().isEmpty()) {
                    messages.add(text.trim());
                }
            }
            // Logged whenever a replies array was read, even if every entry was blank.
            logEvent(analytics, "webhook_reply");
            return messages.isEmpty() ? null : StringUtils.join(messages, "<#>");
        } catch (Exception e) {
            Log.e("BillingUtils", "webhook failed", e);
            return null;
        }
    }

    /**
     * Asks a Dialogflow ES agent (API v2, or v2beta1 with "[beta]") with the service account key
     * stored as the rule's text ("key///language[beta]"). Returns {replies joined with "<#>",
     * action}, or null when the agent gives no reply or the call fails.
     */
    public static String[] queryDialogflowV2(Context context, FirebaseAnalytics analytics, String message, String sender, String ruleText) {
        try {
            // Example: "{key}///de[beta]" gives beta true and language "de". The "[beta]" marker
            // is removed wherever it stands, and without "///" the language is "en".
            boolean beta = ruleText.contains("[beta]");
            String[] split = StringUtils.splitByWholeSeparator(ruleText.replace("[beta]", ""), "///");
            String language = split.length > 1 ? split[1].trim() : "en";
            JSONObject key = new JSONObject(split[0].trim());
            // Every character other than letters, digits, '_' and '-' becomes '_', so "+1 555"
            // becomes "_1_555" before DeviceStateUtils.truncate is applied with 36.
            String session = DeviceStateUtils.truncate(sender.replaceAll("[^A-Za-z0-9_-]", "_"), 36);
            String url = serviceUrl("https://dialogflow.googleapis.com/" + (beta ? "v2beta1" : "v2") + "/projects/"
                    + key.getString("project_id") + "/agent/sessions/" + URLEncoder.encode(session, "utf-8") + ":detectIntent");
            JSONObject body = new JSONObject().put("queryInput", new JSONObject().put("text",
                    new JSONObject().put("text", DeviceStateUtils.truncate(message, 256)).put("languageCode", language)));
            Map<String, String> headers = new LinkedHashMap<>();
            // A new access token is fetched for every query, since none is cached.
            headers.put("Authorization", "Bearer " + dialogflowAccessToken(key));
            String[] response = request("POST", url, headers, body.toString(), "application/json");
            if (!response[0].equals("200")) {
                Log.e("BillingUtils", "dialogflow2 error " + response[0] + ": " + response[1]);
                return null;
            }
            JSONObject result = new JSONObject(response[1]).getJSONObject("queryResult");
            ArrayList<String> replies = new ArrayList<>();
            // Text lines from each fulfillmentMessages entry are collected in order, skipping
            // entries without text and blank lines. fulfillmentText is used only when this finds
            // none.
            JSONArray messages = result.optJSONArray("fulfillmentMessages");
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject text = messages.getJSONObject(i).optJSONObject("text");
                JSONArray lines = text == null ? null : text.optJSONArray("text");
                for (int j = 0; lines != null && j < lines.length(); j++) {
                    if (!lines.getString(j).trim().isEmpty()) {
                        replies.add(lines.getString(j).trim());
                    }
                }
            }
            if (replies.isEmpty() && !result.optString("fulfillmentText").trim().isEmpty()) {
                replies.add(result.optString("fulfillmentText").trim());
            }
            if (replies.isEmpty()) {
                return null;
            }
            logEvent(analytics, "dialogflow2_reply");
            // The second element is the matched action, or an empty string when the result has
            // none.
            return new String[]{StringUtils.join(replies, "<#>"), result.optString("action")};
        } catch (Exception e) {
            Log.e("BillingUtils", "dialogflow2 failed", e);
            return null;
        }
    }

    /**
     * OAuth access token for a service account: a JWT signed with the key, exchanged at the
     * key's token_uri.
     */
    private static String dialogflowAccessToken(JSONObject key) throws Exception {
        // Seconds since the epoch. The claims ask for a one-hour token, since exp is iat plus
        // 3600.
        long now = System.currentTimeMillis() / 1000;
        String header = base64Url(new JSONObject().put("alg", "RS256").put("typ", "JWT").toString());
        String claims = base64Url(new JSONObject().put("iss", key.getString("client_email"))
                .put("scope", "https://www.googleapis.com/auth/cloud-platform")
                .put("aud", key.getString("token_uri")).put("iat", now).put("exp", now + 3600).toString());
        // Removing the PEM header and footer lines and all whitespace leaves the Base64 of the
        // PKCS#8 key.
        String pem = key.getString("private_key").replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT))));
        // The signed input is the two encoded parts joined by '.', and the signature is appended
        // in the same unpadded URL-safe form.
        signature.update((header + "." + claims).getBytes(StandardCharsets.UTF_8));
        String jwt = header + "." + claims + "." + Base64.encodeToString(signature.sign(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // The assertion isn't URL-encoded: URL-safe Base64 and '.' need no escaping in a form
        // body.
        String form = "grant_type=" + URLEncoder.encode("urn:ietf:params:oauth:grant-type:jwt-bearer", "utf-8") + "&assertion=" + jwt;
        String[] response = request("POST", serviceUrl(key.getString("token_uri")), new LinkedHashMap<String, String>(), form, "application/x-www-form-urlencoded");
        // A non-200 answer throws, and queryDialogflowV2's catch turns that into null.
        if (!response[0].equals("200")) {
            throw new IOException("token error " + response[0] + ": " + response[1]);
        }
        return new JSONObject(response[1]).getString("access_token");
    }

    private static String base64Url(String text) {
        // JWT parts use URL-safe Base64 without padding or line breaks.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * The service's URL, or the same path on the server that AI_BASE_URL_PROPERTY names.
     */
    public static String serviceUrl(String url) {
        // The property is read on every call, so setting it at run time takes effect at once.
        String base = System.getProperty(AI_BASE_URL_PROPERTY, "").trim();
        if (base.isEmpty()) {
            return url;
        }
        return StringUtils.removeEnd(base, "/") + url.replaceFirst("^https?://[^/]+", "");
    }

    /**
     * One HTTP call: {status code, body}. A body is sent when one is given.
     */
    public static String[] request(String method, String url, Map<String, String> headers, String body, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // 15 seconds to connect and 20 to read. A timeout throws IOException to the caller.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                // Content-Type is set only when there is a body, with "; charset=utf-8" appended
                // to the given type.
                connection.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Codes from 400 up read the error stream, so the caller gets the error body instead
            // of an exception. A missing error stream gives an empty body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        answer.write(buffer, 0, n);
                    }
                }
            }
            // The body is decoded as UTF-8, whatever charset the server names.
            return new String[]{String.valueOf(code), answer.toString("UTF-8")};
        } finally {
            // Runs on success and on every exception, so no connection is left open.
            connection.disconnect();
        }
    }

    private static void logEvent(FirebaseAnalytics analytics, String name) {
        // The event name is also sent as the content_type parameter.
        Bundle bundle = new Bundle();
        bundle.putString("content_type", name);
        analytics.logEvent(name, bundle);
    }
}
