/*
 * Declares an empty public class with no fields or methods.
 */
package com.pl.kstelm;

public class PlaceholderA {
}
