package nb;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Guards against intents from other apps whose extras can't be read here (a private
 * Serializable class, a bad Parcelable): their extras are dropped before anything reads them.
 */
public final class TaskerPluginHelper {

    private TaskerPluginHelper() {
    }

    public static boolean checkIntent(Intent intent) {
        try {
            intent.getExtras();
            return true;
        } catch (RuntimeException e) {
            Log.e("TaskerPluginHelper", "unreadable intent extras dropped", e);
            intent.replaceExtras((Bundle) null);
            return false;
        }
    }

    public static boolean checkBundle(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        try {
            bundle.containsKey(null);
            return true;
        } catch (RuntimeException e) {
            Log.e("TaskerPluginHelper", "unreadable bundle dropped", e);
            bundle.clear();
            return false;
        }
    }
}
