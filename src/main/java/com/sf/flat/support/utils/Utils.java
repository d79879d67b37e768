package com.sf.flat.support.utils;

import android.content.Context;

public class Utils {
    /**
     * The string resource of that name, or "" when there is none.
     */
    public static String getString(Context context, String name) {
        // getIdentifier returns 0 when no resource of that name exists.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
