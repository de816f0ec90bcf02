package com.android.internal.util;

/**
 * Stand-in for the hidden framework interface that ACRA 4.9.2 loads and that SDK 35 no longer has.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
