/*
 * Checks that the passbook lists only the chosen day's transactions. A deposit made through the
 * API today shows as one row. Stepping back a day hides the list and shows the empty-day title.
 * Picking today in the date dialog brings the row back. The default time zone is switched before
 * each test and restored after it, so the device's today matches the day the server dates records
 * with.
 */
package com.altatra.ui

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.altatra.R
import com.altatra.StandIn
import com.altatra.network.RetrofitClient
import com.altatra.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class PassbookActivityTest {

    @get:Rule val standIn = StandIn()

    // The server dates its records in India, where the app's users are.
    private val zone = TimeZone.getDefault()
    /**
     * The zone is set before the activity is built, so LocalDate.now() and the page's day agree
     * with the server. Restoring it afterwards keeps later tests on the machine's own zone.
     */
    @Before fun inIndia() = TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
    @After fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun showsTheTransactionsOfTheChosenDayOnly() {
        val mobile = standIn.signIn()
        // runBlocking waits until the deposit is recorded, so the page's first load already
        // includes it.
        runBlocking { RetrofitClient.apiService.deposit(mapOf("mobile" to mobile, "amount" to "300", "reference" to "T1")) }

        // Opened as the Passbook tab opens it.
        val activity = Robolectric.buildActivity(PassbookActivity::class.java, Intent(standIn.context, PassbookActivity::class.java))
            .setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvTransactions)
        val empty = activity.findViewById<View>(R.id.emptyTransactionsContainer)
        // Rows load asynchronously, so the check polls until the single deposit row is bound
        // before looking at visibility.
        waitUntil { list.adapter?.itemCount == 1 }
        assertEquals(View.VISIBLE, list.visibility)

        // The previous day has no transactions, so the list must be hidden and the empty container
        // shown with its day-specific title.
        activity.findViewById<View>(R.id.btnPreviousDay).performClick()
        assertEquals(View.GONE, list.visibility)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(activity.getString(R.string.lbl_funds_empty_day_title),
            empty.findViewById<TextView>(R.id.tvEmptyTitle).text.toString())

        activity.findViewById<View>(R.id.btnPickDate).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val today = LocalDate.now()
        // The dialog takes a zero-based month, hence monthValue - 1; a March date is set as month
        // 2.
        picker.updateDate(today.year, today.monthValue - 1, today.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Drains the main looper's queue, so work posted by the date choice has run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(1, list.adapter?.itemCount)
    }
}
