/*
 * Lets a game menu check menu visibility, show messages, show or select a Gra, and report chosen
 * item ids.
 */
package com.pl.kstelm.gramwlotka.interfaces;

import com.pl.kstelm.gramwlotka.object.Gra;

public interface FragmentGraMenuCallback {

    boolean isMenuVisible();

    void showMessage(String s);

    void showGra(Gra gra);

    void selectGra(Gra gra);

    void onMenuItemSelected(int itemId);

}
