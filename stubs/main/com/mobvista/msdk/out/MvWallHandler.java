// Stand-in for the MobVista SDK class com.mobvista.msdk.out.MvWallHandler: the app wall entry.
// load() puts a plain entry view ("Apps" for the wall unit) into the container on the main thread,
// once the SDK has been initialised; release() takes it out again. No network.
package com.mobvista.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class MvWallHandler {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> properties;
    private final Context context;
    private final ViewGroup container;
    private TextView entryView;

    public MvWallHandler(Map<String, Object> properties, Context context, ViewGroup container) {
        this.properties = properties;
        this.context = context;
        this.container = container;
    }

    public static Map<String, Object> getWallProperties(String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("unit_id", unitId);
        return properties;
    }

    public void load() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (entryView != null || container == null || !MobVistaSDKFactory.isInitialized()) {
                    return;
                }
                entryView = new TextView(context);
                entryView.setText("Apps " + properties.get("unit_id"));
                container.addView(entryView);
            }
        });
    }

    public void release() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (entryView != null) {
                    container.removeView(entryView);
                    entryView = null;
                }
            }
        });
    }
}
