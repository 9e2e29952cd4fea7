/*
 * Compares two strings by their natural lexicographic ordering, as compareTo does.
 */
package com.altatra.ui

class ToggleDigitComparator<T> : Comparator<String> {
    override fun compare(o1: String, o2: String) = compareValues(o1, o2)
}
