// Stand-in for Google Play services' presence on the test host (Robolectric shadow, tests only).
package gramwlotka.gms;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services on the test host (a Robolectric shadow, for tests only): the
 * services count as present, as on a phone with Google's apps. Use with
 * {@code @Config(shadows = ..., instrumentedPackages = "com.google.android.gms")}.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
