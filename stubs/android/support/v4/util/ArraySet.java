// Stand-in for the support library's ArraySet: a plain java.util set.
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Iterates in insertion order, unlike ArraySet.
 */
public final class ArraySet<E> extends LinkedHashSet<E> {
}
