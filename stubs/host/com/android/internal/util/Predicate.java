package com.android.internal.util;

/**
 * Stand-in for the Android framework's hidden Predicate, which ACRA 4.9.2 reads its process name
 * with. The registers' Android has it; the SDK 35 that Robolectric runs here no longer does.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
