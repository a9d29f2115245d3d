/*
 * Stand-in for the push service's JPushInterface: init and setTags keep what the app gives them
 * (static, readable by a run); nothing is registered anywhere. deliverCustomMessage is the only
 * push there is: it broadcasts a custom message to the app the way the push service would.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {

    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static boolean initialized = false;
    private static Set<String> tags = null;
    private static int tagSequence = 0;

    public static void init(Context context) {
        initialized = true;
    }

    public static void setTags(Context context, int sequence, Set<String> newTags) {
        tagSequence = sequence;
        tags = newTags == null ? null : new LinkedHashSet<String>(newTags);
    }

    /** Sends the app (context's package) a custom message broadcast with its message and extras. */
    public static void deliverCustomMessage(Context context, String message, String extras) {
        Intent intent = new Intent(ACTION_MESSAGE_RECEIVED);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_EXTRA, extras);
        context.sendBroadcast(intent);
    }

    // Read-back for a run.

    public static boolean isInitialized() {
        return initialized;
    }

    /** The tags last given to setTags, or null if none. */
    public static Set<String> getTags() {
        return tags;
    }

    public static int getTagSequence() {
        return tagSequence;
    }
}
