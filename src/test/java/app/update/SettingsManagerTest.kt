/*
 * Checks SettingsManager's bid limits. With nothing saved, 10 and 10000 are the inclusive bounds,
 * and a refusal message names the bound that was broken. After save, the stored minBid and maxBid
 * replace these bounds.
 */
package app.update

import com.altatra.network.SettingsData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsManagerTest {

    private val manager = SettingsManager(RuntimeEnvironment.getApplication())

    @Test
    fun bidsOutsideTheDefaultLimitsAreRefusedWithTheLimit() {
        val low = manager.validateBid(9)
        assertFalse(low.isValid)
        // The returned message doubles as the assertion text, so a failure shows what came back.
        assertTrue(low.message, low.message.contains("10"))
        val high = manager.validateBid(10001)
        assertFalse(high.isValid)
        assertTrue(high.message, high.message.contains("10000"))
        assertTrue(manager.validateBid(10).isValid)
        assertTrue(manager.validateBid(10000).isValid)
    }

    @Test
    fun savedSettingsMoveTheLimits() {
        manager.save(
            SettingsData(
                minDeposit = null, maxDeposit = null, minWithdraw = null, maxWithdraw = null,
                minTransfer = null, maxTransfer = null, minBid = "50", maxBid = "500", welcomeBonus = null,
                withdrawOpenTime = null, withdrawCloseTime = null, shareLink = null, website = null
            )
        )
        // A second manager reading 50 shows that save wrote the values to storage rather than only
        // changing this instance.
        assertEquals(50, SettingsManager(RuntimeEnvironment.getApplication()).minBid)
        assertFalse(manager.validateBid(20).isValid)
        assertFalse(manager.validateBid(600).isValid)
        // 500 equals the new maximum and is accepted, so the upper bound stays inclusive.
        assertTrue(manager.validateBid(500).isValid)
    }
}
