// Stand-in for the icepick library (not served by any registry): custom writer/reader of one field value to a Bundle.
// The project only uses it as the value type of the injectors' (empty) BUNDLERS maps.
package icepick;

import android.os.Bundle;

public interface Bundler<T> {
    void put(String key, T value, Bundle bundle);

    T get(String key, Bundle bundle);
}
