// Stand-in for the DU Ad Platform SDK's entry point com.duapps.ad.base.DuAdNetwork: init declares the
// placement ids ({"native":[{"pid":"<id>","fbids":[...]}]}) that native ads may then load.
package com.duapps.ad.base;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public final class DuAdNetwork {
    private static final Set<Integer> sDeclaredPids = new HashSet<>();

    private DuAdNetwork() {
    }

    public static void init(Context context, String config) {
        Set<Integer> pids = new HashSet<>();
        try {
            JSONArray natives = new JSONObject(config).optJSONArray("native");
            for (int i = 0; natives != null && i < natives.length(); i++) {
                pids.add(natives.getJSONObject(i).getInt("pid"));
            }
        } catch (JSONException ignored) {
            // A malformed config declares nothing.
        }
        synchronized (sDeclaredPids) {
            sDeclaredPids.clear();
            sDeclaredPids.addAll(pids);
        }
    }

    public static boolean isDeclared(int pid) {
        synchronized (sDeclaredPids) {
            return sDeclaredPids.contains(pid);
        }
    }
}
