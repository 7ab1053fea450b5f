// Stand-in for the Bridge library (not served by any registry): keeps an object's saved state out of the system's
// instance-state Bundle. The SavedStateHandler writes the state into a separate Bundle that is held in memory; the
// outgoing Bundle only carries the id to find it again. In-memory only, so the state lives as long as the process.
package com.livefront.bridge;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class Bridge {
    private static final String KEY_UUID = "com.livefront.bridge.Bridge.uuid";

    private static SavedStateHandler handler;
    private static final Map<String, Bundle> STATES = new HashMap<>();
    private static final Map<Object, String> UUIDS = new WeakHashMap<>();

    private Bridge() {
    }

    /** The context is not needed by this in-memory store. */
    public static synchronized void initialize(Context context, SavedStateHandler savedStateHandler) {
        handler = savedStateHandler;
    }

    public static synchronized void saveInstanceState(Object target, Bundle state) {
        String uuid = UUIDS.get(target);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            UUIDS.put(target, uuid);
        }
        Bundle targetState = new Bundle();
        handler.saveInstanceState(target, targetState);
        STATES.put(uuid, targetState);
        state.putString(KEY_UUID, uuid);
    }

    /** Nothing happens for a null Bundle or one whose state is no longer held. */
    public static synchronized void restoreInstanceState(Object target, Bundle state) {
        if (state == null)
            return;
        String uuid = state.getString(KEY_UUID);
        Bundle targetState = uuid != null ? STATES.get(uuid) : null;
        if (targetState == null)
            return;
        UUIDS.put(target, uuid);
        handler.restoreInstanceState(target, targetState);
    }

    /** Drops the state held for the target; call it when the target is finished for good. */
    public static synchronized void clear(Object target) {
        String uuid = UUIDS.remove(target);
        if (uuid != null)
            STATES.remove(uuid);
    }
}
