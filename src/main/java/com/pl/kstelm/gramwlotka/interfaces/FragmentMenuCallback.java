package com.pl.kstelm.gramwlotka.interfaces;

/**
 * Item operations keyed by id. onItemSelectedAt also passes the list index.
 */
public interface FragmentMenuCallback {

    void onItemSelected2(long id, Object item);

    void removeItem(long id);

    void refresh();

    void updateItem(long id, Object item);

    void openItem(long id);

    void onItemSelectedAt(long id, Object item, int index);

}
