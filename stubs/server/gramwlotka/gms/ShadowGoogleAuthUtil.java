// Stand-in for Google sign-in tokens on the test host (Robolectric shadow, tests only): plain texts.
package gramwlotka.gms;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google sign-in on the test host (a Robolectric shadow, for tests only): an OAuth
 * token for a device account is a plain text naming the account, which the Drive stand-in
 * (gramwlotka.server.DriveStub) accepts.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
    @Implementation
    protected static String getToken(Context context, String accountName, String scope) {
        return "stand-in-token:" + accountName;
    }
}
