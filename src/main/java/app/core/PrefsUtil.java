/*
 * Opens an app-private preferences file under the library's prefix, so get(context, "tasks") opens
 * "app.core.tasks".
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsUtil {

    public static SharedPreferences get(Context context, String name) {
        return context.getSharedPreferences(PrefNames.get(name), Context.MODE_PRIVATE);
    }
}
