package com.garneno.gpsfind.utils;

import android.content.Context;
import android.widget.Toast;

public class ExampleUtil {

    /**
     * True for null and "" only; whitespace and the text "null" count as content.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Short Toast; the message comes first, then the context.
     */
    public static void showToast(String msg, Context ctx) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }
}
