package nb;

import android.os.Bundle;

/**
 * A plug-in bundle is valid when it holds the action to perform as a String.
 */
public final class TaskerBundleValidator {

    public static final String EXTRA_ACTION = "syvovex.autoresponderforfb.tasker.extra.STRING";

    private TaskerBundleValidator() {
    }

    public static boolean isBundleValid(Bundle bundle) {
        return bundle != null && bundle.get(EXTRA_ACTION) instanceof String;
    }
}
