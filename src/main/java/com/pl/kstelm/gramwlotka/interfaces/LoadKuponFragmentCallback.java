/*
 * Single-method callback that asks the host to load the Kupon with the given id.
 */
package com.pl.kstelm.gramwlotka.interfaces;

public interface LoadKuponFragmentCallback {

    void loadKupon(long kuponId);

}
