package db;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import qb.BillingUtils;

/**
 * Asks Dialogflow's v1 query API: params are {query URL, client access token}. The result is the
 * answer, a JSONObject holding "ar_error" when the call failed, or null when there is no answer.
 */
public class DialogflowTask extends AsyncTask<String, Void, JSONObject> {

    @Override
    protected JSONObject doInBackground(String... params) {
        try {
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Authorization", "Bearer " + params[1]);
            // the query URL comes with its text unencoded
            String[] response = BillingUtils.request("GET", BillingUtils.serviceUrl(params[0]).replace(" ", "%20"), headers, null, null);
            if (!response[0].equals("200")) {
                return new JSONObject().put("ar_error", "Dialogflow error " + response[0] + ": " + response[1]);
            }
            return response[1].trim().isEmpty() ? null : new JSONObject(response[1]);
        } catch (Exception e) {
            Log.e("DialogflowTask", "query failed", e);
            try {
                return new JSONObject().put("ar_error", "Dialogflow: " + e.getMessage());
            } catch (Exception ignored) {
                return null;
            }
        }
    }
}
