package com.pl.kstelm.gramwlotka.interfaces;

/**
 * Choices from a row's popup menu, keyed by id, one per entry (menu_modyfikuj, menu_skopiuj,
 * menu_usun_wszystkie, menu_szczegoly, menu_usun_podobne, menu_usun). onRemoveChosen also passes
 * the list index.
 */
public interface FragmentMenuCallback {

    void onModifyChosen(long id, Object item);

    void onCopyChosen(long id);

    void onRemoveAllChosen();

    void onDetailsChosen(long id, Object item);

    void onRemoveSimilarChosen(long id);

    void onRemoveChosen(long id, Object item, int index);

}
