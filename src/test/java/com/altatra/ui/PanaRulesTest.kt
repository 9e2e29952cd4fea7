/*
 * Checks the pana tables that the pana screens hold against rules computed here. Every single pana
 * must have a digit sum mod 10 equal to its key, three distinct digits and written order. Every
 * triple pana must have one repeated digit. The bulk screen must share the single table. The
 * second test rebuilds every pana from 0 to 999 and compares the three Panna sets, grouped by how
 * many distinct digits each pana has.
 */
package com.altatra.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which panas belong to a digit and to a type, as the pana screens' tables and sets hold them. */
@RunWith(RobolectricTestRunner::class)
class PanaRulesTest {

    /** A pana's digit: the sum of its digits, mod 10. */
    private fun digitOf(pana: String) = pana.sumOf { it.digitToInt() } % 10

    /** The digits in ascending order with 0 after 9, as the tables write a pana ("120", "100"). */
    private fun written(digits: String) = digits.toList().sortedBy { if (it == '0') 10 else it.digitToInt() }.joinToString("")

    @Test
    fun everySpDpTpSingleAndTriplePanaBelongsToItsDigit() {
        for ((digit, panas) in SPDPTPActivity.SINGLE_PANA_MAP) {
            for (pana in panas) {
                assertEquals(pana, digit, digitOf(pana))
                // Three distinct characters make a single pana. The next check requires the table
                // to store it already in written order, so "102" would fail, since written gives
                // "120".
                assertEquals(pana, 3, pana.toSet().size)
                assertEquals(pana, written(pana), pana)
            }
        }
        // Triple panas are keyed by digit too; for example, 5+5+5 = 15 puts "555" under 5.
        for ((digit, panas) in SPDPTPActivity.TRIPLE_PANA_MAP) {
            for (pana in panas) {
                assertEquals(pana, digit, digitOf(pana))
                assertEquals(pana, 1, pana.toSet().size)
            }
        }
        // Both maps must match key for key, so the bulk screen and the SP/DP/TP screen accept the
        // same single panas.
        assertEquals(SinglePanaBulkActivity.SINGLE_PANA_MAP, SPDPTPActivity.SINGLE_PANA_MAP)
    }

    @Test
    fun thePannaSetsHoldEverySingleDoubleAndTriplePanaOnce() {
        // Writing each number in pana order merges its permutations: 5, 50 and 500 all become
        // "500", so the set holds each pana exactly once.
        val all = (0..999).map { written("%03d".format(it)) }.toSet()
        assertEquals(all.filter { it.toSet().size == 3 }.toSet(), PannaActivity.ALL_SINGLE_PANAS)
        assertEquals(all.filter { it.toSet().size == 2 }.toSet(), PannaActivity.ALL_DOUBLE_PANAS)
        assertEquals(all.filter { it.toSet().size == 1 }.toSet(), PannaActivity.ALL_TRIPLE_PANAS)
    }
}
