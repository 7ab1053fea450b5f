/*
 * Copies the four @State fields of a FragmentKupony into and out of a Bundle, keying each entry by
 * the fixed prefix plus the field name. This lets the list filter, next-draw dates and remembered
 * position survive the fragment's state being saved and restored.
 */
package com.pl.kstelm.gramwlotka;

import android.os.Bundle;

import com.pl.kstelm.gramwlotka.object.GraLosowanie;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class FragmentKupony$$Icepick<T extends FragmentKupony> extends Injector.Object<T> {
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  public static final Injector.Helper H = new Injector.Helper("com.pl.kstelm.gramwlotka.FragmentKupony$$Icepick.", BUNDLERS);

  /**
   * A null bundle means there is nothing saved, so the target keeps its field initialisers; the
   * superclass restore runs only after these fields are set.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.selection = H.getString(state, "selection");
    target.selectionArgs = H.getStringArray(state, "selectionArgs");
    target.graLosowanie = H.getParcelable(state, "graLosowanie");
    target.currentPositionId = H.getBoxedInt(state, "currentPositionId");
    super.restore(target, state);
  }

  /**
   * The superclass state is written first, then this class's fields, all into the same bundle.
   */
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "selection", target.selection);
    H.putStringArray(state, "selectionArgs", target.selectionArgs);
    H.putParcelable(state, "graLosowanie", target.graLosowanie);
    H.putBoxedInt(state, "currentPositionId", target.currentPositionId);
  }
}
