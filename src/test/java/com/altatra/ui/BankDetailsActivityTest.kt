package com.altatra.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.altatra.R
import com.altatra.StandIn
import com.altatra.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BankDetailsActivityTest {

    @get:Rule val standIn = StandIn()

    private fun open() = Robolectric.buildActivity(BankDetailsActivity::class.java).setup().get()

    private fun BankDetailsActivity.field(id: Int) = findViewById<EditText>(id)

    private fun BankDetailsActivity.fill(holder: String, account: String, ifsc: String) {
        field(R.id.etAccountHolder).setText(holder)
        field(R.id.etAccountNumber).setText(account)
        field(R.id.etIfsc).setText(ifsc)
        findViewById<View>(R.id.btnSaveBank).performClick()
    }

    @Test
    fun savesTheAccountAndWalletNumbersAndLoadsThemBack() {
        standIn.signIn()
        val page = open()
        // A wallet number that has not been set shows as Not Added.
        assertEquals("Not Added", page.findViewById<TextView>(R.id.tvGpayValue).text.toString())
        page.findViewById<View>(R.id.cardGpay).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.etDialogPaymentNumber)!!.setText("9876500000")
        dialog.findViewById<View>(R.id.btnDialogPaymentUpdate)!!.performClick()
        // The card value is checked right after update is tapped, with no wait for the server.
        assertEquals("9876500000", page.findViewById<TextView>(R.id.tvGpayValue).text.toString())

        page.field(R.id.etBankName).setText("State Bank")
        page.fill("Asha Rao", "123456789012", "sbin0001234")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Bank details saved successfully" }
        // Reloaded: the IFSC comes back as the server stored it.
        waitUntil { page.field(R.id.etIfsc).text.toString() == "SBIN0001234" }

        // A new page must fetch everything from the server: the wallet number set in the dialog,
        // the bank fields, and Paytm still unset.
        val again = open()
        waitUntil { again.field(R.id.etIfsc).text.toString() == "SBIN0001234" }
        assertEquals("Asha Rao", again.field(R.id.etAccountHolder).text.toString())
        assertEquals("123456789012", again.field(R.id.etAccountNumber).text.toString())
        assertEquals("State Bank", again.field(R.id.etBankName).text.toString())
        assertEquals("9876500000", again.findViewById<TextView>(R.id.tvGpayValue).text.toString())
        assertEquals("Not Added", again.findViewById<TextView>(R.id.tvPaytmValue).text.toString())
    }

    @Test
    fun saveNeedsHolderAccountAndAnElevenCharacterIfsc() {
        standIn.signIn()
        val page = open()
        // The checks run holder, then account, then IFSC, and each puts its error on its own
        // field.
        page.fill("", "123", "SBIN0001234")
        assertEquals("Account holder name is required", page.field(R.id.etAccountHolder).error)
        page.fill("Asha", "", "SBIN0001234")
        assertEquals("Account number is required", page.field(R.id.etAccountNumber).error)
        // A lone space counts as empty, so the IFSC is trimmed before it is checked.
        page.fill("Asha", "123", " ")
        assertEquals("IFSC code is required", page.field(R.id.etIfsc).error)
        // Ten characters fail the 11-character rule.
        page.fill("Asha", "123", "SBIN000123")
        assertEquals("IFSC code must be 11 characters", page.field(R.id.etIfsc).error)
        // The error is cleared by hand so that the final assertion shows the successful save set
        // no new error.
        page.field(R.id.etIfsc).error = null
        // Spaces around an 11-character IFSC are accepted and the save succeeds.
        page.fill("Asha", "123", " SBIN0001234 ")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Bank details saved successfully" }
        assertNull(page.field(R.id.etIfsc).error)
    }
}
