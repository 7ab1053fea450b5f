package com.pl.kstelm.gramwlotka.interfaces;

/**
 * Reports removal or selection of a result by its id.
 */
public interface FragmentWynikMenuCallback {

    void onWynikRemoved(long id);

    void onWynikSelected(long id);
}
