/*
 * Stand-in for Umeng push's TagManager (not served here): the tags the push server keeps for
 * each device. Answers come later on the main thread, as from a server. A tag must have 1 to 128
 * characters; a failure gives its code in ITagManager.Result.errors.
 */
package com.umeng.message.tag;

import android.os.Handler;
import android.os.Looper;

import com.umeng.message.PushAgent;
import com.umeng.message.common.inter.ITagManager;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps tags in a static in-memory map keyed by the agent's registration id, so every TagManager
 * instance shares them. Each request reads the id at call time and posts its checks and answer to
 * the main looper. Any bad tag rejects the whole request unchanged, and getTags returns a copy.
 */
public class TagManager {
    public interface TCallBack {
        void onMessage(boolean isSuccess, ITagManager.Result result);
    }

    public interface TagListCallBack {
        void onMessage(boolean isSuccess, List<String> tags);
    }

    static final int NOT_REGISTERED = 2001;
    static final int BAD_TAG = 2002;

    /** The server's records: device token -> tags. */
    private static final Map<String, Set<String>> tags = new HashMap<>();
    private final PushAgent agent;
    private final Handler main = new Handler(Looper.getMainLooper());

    public TagManager(PushAgent agent) {
        this.agent = agent;
    }

    public void addTags(TCallBack callback, String... items) {
        change(callback, true, items);
    }

    public void deleteTags(TCallBack callback, String... items) {
        change(callback, false, items);
    }

    public void getTags(TagListCallBack callback) {
        String token = agent.getRegistrationId();
        main.post(() -> {
            if (token == null) callback.onMessage(false, null);
            else callback.onMessage(true, new ArrayList<>(of(token)));
        });
    }

    private void change(TCallBack callback, boolean add, String[] items) {
        String token = agent.getRegistrationId();
        main.post(() -> {
            int error = token == null ? NOT_REGISTERED : 0;
            for (String tag : items) {
                if (error == 0 && (tag == null || tag.isEmpty() || tag.length() > 128)) error = BAD_TAG;
            }
            if (error != 0) {
                callback.onMessage(false, new ITagManager.Result(
                        "{\"success\":\"fail\",\"errors\":" + error + ",\"tags\":" + new JSONArray(Arrays.asList(items)) + "}",
                        String.valueOf(error)));
                return;
            }
            Set<String> set = of(token);
            if (add) set.addAll(Arrays.asList(items));
            else set.removeAll(Arrays.asList(items));
            callback.onMessage(true, new ITagManager.Result("{\"success\":\"ok\",\"remain\":" + set.size() + "}", null));
        });
    }

    private static Set<String> of(String token) {
        Set<String> set = tags.get(token);
        if (set == null) tags.put(token, set = new LinkedHashSet<>());
        return set;
    }
}
