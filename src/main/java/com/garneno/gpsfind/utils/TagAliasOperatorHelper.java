package com.garneno.gpsfind.utils;

import android.content.Context;

import java.util.Set;

import cn.jpush.android.api.JPushInterface;

/**
 * Passes tag requests to the push service. Each request carries its own sequence number.
 */
public class TagAliasOperatorHelper {
    /**
     * Callers increment it before each request.
     */
    public static int sequence;
    private static TagAliasOperatorHelper instance;

    public static TagAliasOperatorHelper getInstance() {
        if (instance == null) {
            instance = new TagAliasOperatorHelper();
        }
        return instance;
    }

    /**
     * Action 2 (not an alias action) sets the bean's tags, replacing the device's earlier ones.
     */
    public void handleAction(Context context, int sequence, TagAliasBean tagAliasBean) {
        if (tagAliasBean.action == 2 && !tagAliasBean.isAliasAction) {
            JPushInterface.setTags(context, sequence, tagAliasBean.tags);
        }
    }

    public static class TagAliasBean {
        public int action;
        public Set<String> tags;
        public boolean isAliasAction;
    }
}
