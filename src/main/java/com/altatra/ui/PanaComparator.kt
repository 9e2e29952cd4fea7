/*
 * Orders PanaWithType items by their pana value in ascending order.
 */
package com.altatra.ui

internal class PanaComparator<T> : Comparator<PanaWithType> {
    override fun compare(a: PanaWithType, b: PanaWithType) = compareValues(a.pana, b.pana)
}
