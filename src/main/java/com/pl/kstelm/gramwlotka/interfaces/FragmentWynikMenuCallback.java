package com.pl.kstelm.gramwlotka.interfaces;

/**
 * Reports the details or the quick-check choice for a result by its id.
 */
public interface FragmentWynikMenuCallback {

    void onWynikDetails(long id);

    void onWynikSelected(long id);
}
