/*
 * Stand-in for Umeng push's UTrack (not served here): the aliases the push server keeps for each
 * device, as PushAgent's alias calls change them.
 */
package com.umeng.message;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class UTrack {
    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }

    /** The server's records: device token -> alias type -> aliases. */
    public static final Map<String, Map<String, Set<String>>> aliases = new HashMap<>();

    /**
     * @param op "set" (the alias replaces those of its type), "add" or "delete"
     * @return null when done, else why not
     */
    static String change(String deviceToken, String op, String alias, String type) {
        if (deviceToken == null) return "device not registered";
        if (alias == null || alias.isEmpty() || type == null || type.isEmpty()) return "alias and type must not be empty";
        Map<String, Set<String>> byType = aliases.get(deviceToken);
        if (byType == null) aliases.put(deviceToken, byType = new HashMap<>());
        Set<String> set = byType.get(type);
        if (set == null) byType.put(type, set = new LinkedHashSet<>());
        if (op.equals("set")) set.clear();
        if (op.equals("delete")) set.remove(alias);
        else set.add(alias);
        return null;
    }
}
