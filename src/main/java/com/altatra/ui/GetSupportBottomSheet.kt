package com.altatra.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.altatra.R
import com.altatra.network.RetrofitClient
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The support sheet behind the chat tab: a WhatsApp and a Call button, each using the numbers
 * from getContact, or the bundled default while none is loaded.
 */
object GetSupportBottomSheet {

    fun show(activity: AppCompatActivity) {
        activity.lifecycleScope.launch {
            val contact = try {
                withContext(Dispatchers.IO) { RetrofitClient.apiService.getContact(emptyMap()).body()?.data }
            } catch (_: Exception) {
                null
            }
            val whatsapp = contact?.whatsapp.orEmpty().ifBlank { activity.getString(R.string.default_contact_phone) }
            val phone = contact?.phone.orEmpty().ifBlank { whatsapp }

            val dialog = BottomSheetDialog(activity)
            dialog.setContentView(R.layout.sheet_get_support)
            dialog.findViewById<View>(R.id.btnSupportWhatsapp)?.setOnClickListener {
                dialog.dismiss()
                val digits = whatsapp.replace(Regex("[^0-9]"), "")
                open(activity, Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$digits?text=Hello, I need help with the app")), R.string.support_whatsapp_unavailable)
            }
            dialog.findViewById<View>(R.id.btnSupportCall)?.setOnClickListener {
                dialog.dismiss()
                val digits = phone.replace(Regex("[^0-9+]"), "")
                open(activity, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$digits")), R.string.toast_could_not_open_dialer)
            }
            dialog.show()
        }
    }

    private fun open(activity: AppCompatActivity, intent: Intent, failureRes: Int) {
        try {
            activity.startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(activity, failureRes, Toast.LENGTH_SHORT).show()
        }
    }
}
