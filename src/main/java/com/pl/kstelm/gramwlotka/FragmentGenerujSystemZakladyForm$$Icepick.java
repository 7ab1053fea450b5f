/*
 * Saves and restores the fragment's @State fields mGra and mKupon as Parcelables in a Bundle
 * through Icepick's Injector. save writes the superclass state first, while restore reads these
 * two fields and then hands over to the superclass.
 */
package com.pl.kstelm.gramwlotka;

import android.os.Bundle;

import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.object.Kupon;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class FragmentGenerujSystemZakladyForm$$Icepick<T extends FragmentGenerujSystemZakladyForm> extends Injector.Object<T> {
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  public static final Injector.Helper H =
      new Injector.Helper("com.pl.kstelm.gramwlotka.FragmentGenerujSystemZakladyForm$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means nothing was saved, so both fields keep their current values.
    if (state == null) return;
    target.mGra = H.getParcelable(state, "mGra");
    target.mKupon = H.getParcelable(state, "mKupon");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    // These keys must match the ones restore reads.
    H.putParcelable(state, "mGra", target.mGra);
    H.putParcelable(state, "mKupon", target.mKupon);
  }
}
