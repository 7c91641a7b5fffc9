// Stand-in for the Android support library's ArraySet, which no reachable registry serves: a set
// of the same use, backed by java.util.
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Iterates in insertion order, unlike the support ArraySet's hash order.
 */
public final class ArraySet<E> extends LinkedHashSet<E> {
}
