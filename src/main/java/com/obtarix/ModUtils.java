/*
 * Looks up a view id by its resource name among the activity's own package resources, and returns
 * 0 when no id has that name.
 */
package com.obtarix;

import android.app.Activity;

public class ModUtils {
    /**
     * Resource id of the view id called name in the activity's package, or 0 if there is none.
     */
    public static int findViewId(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
