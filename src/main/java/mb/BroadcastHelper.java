package mb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.net.URISyntaxException;
import java.security.SecureRandom;

/**
 * Tasker's extensions of the Locale plug-in protocol: variables returned to Tasker, the
 * completion of a setting, and the data that an event's REQUEST_QUERY passes through to the
 * query.
 */
public final class BroadcastHelper {

    private static final String EXTRAS_PREFIX = "net.dinglisch.android.tasker.extras.";
    public static final String EXTRA_VARIABLES = EXTRAS_PREFIX + "VARIABLES";
    public static final String EXTRA_HOST_CAPABILITIES = EXTRAS_PREFIX + "HOST_CAPABILITIES";
    public static final int CAPABILITY_SETTING_RETURN_VARIABLES = 2;
    public static final String EXTRA_COMPLETION_INTENT = EXTRAS_PREFIX + "COMPLETION_INTENT";
    public static final String EXTRA_RESULT_CODE = EXTRAS_PREFIX + "RESULT_CODE";
    public static final String EXTRA_PASS_THROUGH_DATA = EXTRAS_PREFIX + "PASS_THROUGH_DATA";
    public static final String EXTRA_MESSAGE_ID = "net.dinglisch.android.tasker.MESSAGE_ID";

    private static final SecureRandom RANDOM = new SecureRandom();

    private BroadcastHelper() {
    }

    /**
     * Puts Tasker variables (names with "%") in a receiver's result extras.
     */
    public static void putVariables(Bundle resultExtras, Bundle variables) {
        resultExtras.putBundle(EXTRA_VARIABLES, variables);
    }

    public static final class ResultHelper {

        private ResultHelper() {
        }

        public static boolean supportsVariables(Bundle extrasFromHost) {
            return extrasFromHost != null
                    && (extrasFromHost.getInt(EXTRA_HOST_CAPABILITIES, 0) & CAPABILITY_SETTING_RETURN_VARIABLES) != 0;
        }

        /**
         * Tells the host that the setting is done, when it asked to be told: its completion
         * intent is sent back with the result code and the variables.
         */
        public static boolean sendResult(Context context, Intent fireIntent, int resultCode, Bundle variables) {
            String completion = fireIntent.getStringExtra(EXTRA_COMPLETION_INTENT);
            if (completion == null) {
                return false;
            }
            try {
                Intent completionIntent = Intent.parseUri(completion, Intent.URI_INTENT_SCHEME);
                completionIntent.putExtra(EXTRA_RESULT_CODE, resultCode);
                completionIntent.putExtra(EXTRA_VARIABLES, variables);
                context.sendBroadcast(completionIntent);
                return true;
            } catch (URISyntaxException e) {
                Log.w("BroadcastHelper", "bad completion intent " + completion);
                return false;
            }
        }
    }

    public static final class Tasker {

        private Tasker() {
        }

        /**
         * Readies a REQUEST_QUERY intent for a new event: the previous event's data goes, and a
         * new message id comes.
         */
        public static void prepareIntent(Intent requestQuery) {
            Bundle passThrough = new Bundle();
            passThrough.putInt(EXTRA_MESSAGE_ID, RANDOM.nextInt(Integer.MAX_VALUE));
            requestQuery.putExtra(EXTRA_PASS_THROUGH_DATA, passThrough);
        }

        /**
         * Adds the event's data, which Tasker hands back in its QUERY_CONDITION.
         */
        public static void addData(Intent requestQuery, Bundle data) {
            Bundle passThrough = requestQuery.getBundleExtra(EXTRA_PASS_THROUGH_DATA);
            if (passThrough == null) {
                passThrough = new Bundle();
            }
            passThrough.putAll(data);
            requestQuery.putExtra(EXTRA_PASS_THROUGH_DATA, passThrough);
        }

        public static Bundle getData(Intent query) {
            return query.getBundleExtra(EXTRA_PASS_THROUGH_DATA);
        }
    }
}
