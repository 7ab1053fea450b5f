/*
 * Saves and restores the fragment's mGra field in a Bundle through the helper H, under the key
 * "mGra". restore returns at once on a null bundle and reads the field before the superclass
 * restore, while save writes it after the superclass save.
 */
package com.pl.kstelm.gramwlotka;

import android.os.Bundle;

import com.pl.kstelm.gramwlotka.object.Gra;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class FragmentKalkulator$$Icepick<T extends FragmentKalkulator> extends Injector.Object<T> {
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  public static final Injector.Helper H = new Injector.Helper("com.pl.kstelm.gramwlotka.FragmentKalkulator$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.mGra = H.getParcelable(state, "mGra");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mGra", target.mGra);
  }
}
