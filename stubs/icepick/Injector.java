// Stand-in for the icepick library (not served by any registry): base types of the committed <Class>$$Icepick
// injectors. Object is the injector base class, Helper reads/writes the prefixed Bundle keys for them.
package icepick;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Map;

public class Injector {

    /** Base of every injector; the top of the chain, where there is nothing more to save or restore. */
    public static class Object<T> extends Injector {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    /** Stores each field under keyPrefix + field name, so fields of different classes do not collide. */
    public static class Helper {
        private final String keyPrefix;
        private final Map<String, Bundler<?>> bundlers;

        public Helper(String keyPrefix, Map<String, Bundler<?>> bundlers) {
            this.keyPrefix = keyPrefix;
            this.bundlers = bundlers;
        }

        public boolean getBoolean(Bundle state, String key) {
            return state.getBoolean(keyPrefix + key);
        }

        public void putBoolean(Bundle state, String key, boolean value) {
            state.putBoolean(keyPrefix + key, value);
        }

        /** Returns null when nothing (or null) was saved under the key. */
        public Integer getBoxedInt(Bundle state, String key) {
            return state.containsKey(keyPrefix + key) ? state.getInt(keyPrefix + key) : null;
        }

        /** A null value is not stored, so getBoxedInt gives null back for it. */
        public void putBoxedInt(Bundle state, String key, Integer value) {
            if (value != null)
                state.putInt(keyPrefix + key, value);
        }

        @SuppressWarnings("unchecked")
        public <T extends Parcelable> T getParcelable(Bundle state, String key) {
            return (T) state.getParcelable(keyPrefix + key);
        }

        public void putParcelable(Bundle state, String key, Parcelable value) {
            state.putParcelable(keyPrefix + key, value);
        }

        public <T extends Parcelable> ArrayList<T> getParcelableArrayList(Bundle state, String key) {
            return state.getParcelableArrayList(keyPrefix + key);
        }

        public void putParcelableArrayList(Bundle state, String key, ArrayList<? extends Parcelable> value) {
            state.putParcelableArrayList(keyPrefix + key, value);
        }

        public String getString(Bundle state, String key) {
            return state.getString(keyPrefix + key);
        }

        public void putString(Bundle state, String key, String value) {
            state.putString(keyPrefix + key, value);
        }

        public String[] getStringArray(Bundle state, String key) {
            return state.getStringArray(keyPrefix + key);
        }

        public void putStringArray(Bundle state, String key, String[] value) {
            state.putStringArray(keyPrefix + key, value);
        }
    }
}
