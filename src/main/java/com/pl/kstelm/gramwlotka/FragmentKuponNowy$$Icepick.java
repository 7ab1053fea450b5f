/*
 * Saves and restores the fragment's two @State fields, the Kupon and the Gra, as parcelables in a
 * Bundle under the keys "mKupon" and "mGra", through a helper built with this class's key prefix
 * and the BUNDLERS map.
 */
package com.pl.kstelm.gramwlotka;

import android.os.Bundle;

import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.Kupon;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class FragmentKuponNowy$$Icepick<T extends FragmentKuponNowy> extends Injector.Object<T> {
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  public static final Injector.Helper H =
      new Injector.Helper("com.pl.kstelm.gramwlotka.FragmentKuponNowy$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means there is no saved state, so the fields keep whatever values they already
    // hold.
    if (state == null) return;
    target.mKupon = (Kupon) H.getParcelable(state, "mKupon");
    target.mGra = (Gra) H.getParcelable(state, "mGra");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mKupon", target.mKupon);
    H.putParcelable(state, "mGra", target.mGra);
  }
}
