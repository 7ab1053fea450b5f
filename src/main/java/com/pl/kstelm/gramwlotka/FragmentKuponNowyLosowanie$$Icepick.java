/*
 * Saves three fields of FragmentKuponNowyLosowanie in a Bundle through Icepick's helper, and
 * restores them, using each field name as the key: the coupon, the game and the system-bets flag.
 * When saving, the parent state is written first. When restoring, nothing happens for a null
 * bundle, and otherwise the fields are set before the parent restore runs.
 */
package com.pl.kstelm.gramwlotka;

import android.os.Bundle;

import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.Kupon;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unchecked", "deprecation"})
public class FragmentKuponNowyLosowanie$$Icepick<T extends FragmentKuponNowyLosowanie> extends Injector.Object<T> {
    public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
    public static final Injector.Helper H = new Injector.Helper("com.pl.kstelm.gramwlotka.FragmentKuponNowyLosowanie$$Icepick.", BUNDLERS);

    @Override public void restore(T target, Bundle state) {
        if (state == null) {
            return;
        }
          target.mKupon = (Kupon) H.getParcelable(state, "mKupon");
          target.mGra = (Gra) H.getParcelable(state, "mGra");
          target.mGenerujSystemZaklady = H.getBoolean(state, "mGenerujSystemZaklady");
        super.restore(target, state);
    }

    @Override public void save(T target, Bundle state) {
        super.save(target, state);
        H.putParcelable(state, "mKupon", target.mKupon);
        H.putParcelable(state, "mGra", target.mGra);
        H.putBoolean(state, "mGenerujSystemZaklady", target.mGenerujSystemZaklady);
    }
}
