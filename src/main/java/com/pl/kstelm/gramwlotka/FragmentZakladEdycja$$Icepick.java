/*
 * Saves and restores the five @State fields of FragmentZakladEdycja to and from a Bundle through
 * Icepick's Helper. Each field is stored under its own name, with this class's name passed to the
 * Helper as a prefix. The BUNDLERS map stays empty, so only the Helper's built-in parcelable
 * accessors are used.
 */
package com.pl.kstelm.gramwlotka;

import android.os.Bundle;

import com.pl.kstelm.gramwlotka.object.GraWithLogo;
import com.pl.kstelm.gramwlotka.object.Kupon;
import com.pl.kstelm.gramwlotka.object.KuponZaklad;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class FragmentZakladEdycja$$Icepick<T extends FragmentZakladEdycja> extends Injector.Object<T> {
  public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  public static final Injector.Helper H = new Injector.Helper("com.pl.kstelm.gramwlotka.FragmentZakladEdycja$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means there is no saved state, so the fields keep their current values.
    if (state == null) return;
    target.mLiczby = H.getParcelableArrayList(state, "mLiczby");
    target.mLiczbySpecial = H.getParcelableArrayList(state, "mLiczbySpecial");
    target.mKupon = (Kupon) H.getParcelable(state, "mKupon");
    target.mGra = (GraWithLogo) H.getParcelable(state, "mGra");
    target.mZaklad = (KuponZaklad) H.getParcelable(state, "mZaklad");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // The superclass state is written first, mirroring restore, which reads these fields before
    // calling super.
    super.save(target, state);
    H.putParcelableArrayList(state, "mLiczby", target.mLiczby);
    H.putParcelableArrayList(state, "mLiczbySpecial", target.mLiczbySpecial);
    H.putParcelable(state, "mKupon", target.mKupon);
    H.putParcelable(state, "mGra", target.mGra);
    H.putParcelable(state, "mZaklad", target.mZaklad);
  }
}
