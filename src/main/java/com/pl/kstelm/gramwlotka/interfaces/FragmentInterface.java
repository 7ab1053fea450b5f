/*
 * Marker interface with no methods; implementing types gain no behavior from it.
 */
package com.pl.kstelm.gramwlotka.interfaces;

public interface FragmentInterface {

}
