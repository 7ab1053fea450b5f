/*
 * Saves the fragment's mGra and mKupon fields into a Bundle as parcelables keyed by their field
 * names, and reads them back. A helper built with this class's name and a bundler map does the
 * work. The parent's state is written first on save and read last on restore.
 */
package com.pl.kstelm.gramwlotka;

import android.os.Bundle;

import com.pl.kstelm.gramwlotka.object.GraWithLogo;
import com.pl.kstelm.gramwlotka.object.Kupon;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class FragmentKuponZaklady$$Icepick<T extends FragmentKuponZaklady> extends Injector.Object<T> {
    public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
    public static final Injector.Helper H = new Injector.Helper("com.pl.kstelm.gramwlotka.FragmentKuponZaklady$$Icepick.", BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        // A null bundle means nothing was saved, so the fields keep their current values.
        if (state == null) {
            return;
        }
        target.mGra = (GraWithLogo) H.getParcelable(state, "mGra");
        target.mKupon = (Kupon) H.getParcelable(state, "mKupon");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        H.putParcelable(state, "mGra", target.mGra);
        H.putParcelable(state, "mKupon", target.mKupon);
    }
}
