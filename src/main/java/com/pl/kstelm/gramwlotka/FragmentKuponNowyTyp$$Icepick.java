/*
 * Saves and restores the fragment's mGra field through a Bundle: save lets the parent injector
 * write first, then stores mGra as a Parcelable, while restore skips a null bundle, reads mGra
 * back, then lets the parent restore.
 */
package com.pl.kstelm.gramwlotka;

import android.os.Bundle;

import com.pl.kstelm.gramwlotka.object.Gra;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class FragmentKuponNowyTyp$$Icepick<T extends FragmentKuponNowyTyp> extends Injector.Object<T> {
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  /**
   * Keys are prefixed with this class's name plus a dot, so the "mGra" entry stays apart from
   * other classes' keys.
   */
  public static final Injector.Helper HELPER = new Injector.Helper(FragmentKuponNowyTyp$$Icepick.class.getName() + ".", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mGra = (Gra) HELPER.getParcelable(state, "mGra");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putParcelable(state, "mGra", target.mGra);
  }
}
