// Stand-in for the Bridge library (not served by any registry): the app's hook that writes an object's state into a
// Bundle and reads it back (here it hands on to Icepick).
package com.livefront.bridge;

import android.os.Bundle;

public interface SavedStateHandler {
    void saveInstanceState(Object target, Bundle state);

    void restoreInstanceState(Object target, Bundle state);
}
