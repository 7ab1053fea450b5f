/*
 * Checks for emptiness without failing on null: a null list and a list with no elements both count
 * as empty.
 */
package com.pl.kstelm.gramwlotka.util;

import java.util.List;

public class ObjectUtils {

    public static boolean isEmpty(List list) {
        return list == null || list.isEmpty();
    }
}
