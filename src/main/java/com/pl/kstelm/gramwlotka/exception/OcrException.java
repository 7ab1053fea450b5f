/*
 * Checked exception that carries a message and an optional Kupon. Only the two-argument
 * constructor sets the Kupon; otherwise getCoupon returns null.
 */
package com.pl.kstelm.gramwlotka.exception;

import androidx.annotation.Nullable;

import com.pl.kstelm.gramwlotka.object.Kupon;

public class OcrException extends Exception {

    @Nullable
    public Kupon coupon = null;

    public Kupon getCoupon() {
        return coupon;
    }

    public OcrException(String message) {
        super(message);
    }

    public OcrException(String message, @Nullable Kupon kupon) {
        this(message);
        coupon = kupon;
    }

}
