/*
 * Shows a form in the shared page container for entering the current, new and confirmation values,
 * checks them locally and, when they pass, sends them with the stored user id to the API's
 * password-change call. onCreate builds the form once, and the button's click listener runs the
 * validation, which calls changePassword only when every check passes. The request runs on the IO
 * dispatcher, and every view update switches back to Main. The progress bar and the disabled
 * button mark a request in flight, and both are restored on the success, failure and exception
 * paths.
 */
package com.altatra.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import com.altatra.R
import com.altatra.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChangePasswordActivity : BasePageActivity() {

    override val drawerMenuId = R.id.nav_change_password
    override val bottomMenuId = R.id.bottom_home

    private lateinit var etCurrentPassword: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var btnChangePassword: Button
    private lateinit var progressBar: ProgressBar

    override fun pageTitleRes(): Int = R.string.pin_title

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupUI()
    }

    private fun setupUI() {
        // Without a container nothing is inflated and no click listener is set, so the form never
        // appears.
        val container: ViewGroup = contentContainer ?: return
        // Clearing first leaves this form as the container's only content.
        container.removeAllViews()
        val view = LayoutInflater.from(this).inflate(R.layout.activity_change_password, container, false)
        container.addView(view)

        etCurrentPassword = view.findViewById(R.id.etCurrentPassword)
        etNewPassword = view.findViewById(R.id.etNewPassword)
        etConfirmPassword = view.findViewById(R.id.etConfirmPassword)
        btnChangePassword = view.findViewById(R.id.btnChangePassword)
        progressBar = view.findViewById(R.id.progressBar)

        btnChangePassword.setOnClickListener { validateAndSubmit() }
    }

    private fun validateAndSubmit() {
        val current = etCurrentPassword.text.toString().trim()
        val newPass = etNewPassword.text.toString().trim()
        val confirmPass = etConfirmPassword.text.toString().trim()

        // Checks run in order and stop at the first failure, each showing its message and focusing
        // the field to correct. For example, new "12" with confirm "13" fails the length check
        // before the mismatch check runs. All values are trimmed, so "abc " counts as 3
        // characters.
        when {
            current.isEmpty() -> { showToast(getString(R.string.pin_err_current)); etCurrentPassword.requestFocus() }
            newPass.isEmpty() -> { showToast(getString(R.string.pin_err_new)); etNewPassword.requestFocus() }
            newPass.length < 4 -> { showToast(getString(R.string.pin_err_min_length)); etNewPassword.requestFocus() }
            confirmPass.isEmpty() -> { showToast(getString(R.string.pin_err_confirm)); etConfirmPassword.requestFocus() }
            newPass != confirmPass -> { showToast(getString(R.string.pin_err_mismatch)); etConfirmPassword.requestFocus() }
            current == newPass -> { showToast(getString(R.string.pin_err_same)); etNewPassword.requestFocus() }
            else -> changePassword(current, newPass)
        }
    }

    private fun changePassword(currentPassword: String, newPassword: String) {
        progressBar.visibility = View.VISIBLE
        // The button stays disabled until a result or exception arrives, so repeated taps cannot
        // send parallel requests.
        btnChangePassword.isEnabled = false

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val prefs = getSharedPreferences("MayaBazaar_prefs", MODE_PRIVATE)
                // If no id is stored, 0 is used, and it is sent as the string "0".
                val userId = prefs.getInt("user_id", 0)

                val body = mapOf(
                    "user_id" to userId.toString(),
                    "current_password" to currentPassword,
                    "new_password" to newPassword
                )
                val response = RetrofitClient.apiService.changePassword(body)

                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnChangePassword.isEnabled = true
                    val result = response.body()
                    // Success needs both an HTTP 2xx status and a body whose success flag is true.
                    // A 200 with success false or an empty body falls to the else branch.
                    if (response.isSuccessful && result?.success == true) {
                        showToast(getString(R.string.pin_changed_success))
                        etCurrentPassword.text.clear()
                        etNewPassword.text.clear()
                        etConfirmPassword.text.clear()
                        // The 1500 ms delay keeps the success toast visible before the page
                        // closes.
                        btnChangePassword.postDelayed({
                            finish()
                        }, 1500)
                    } else {
                        showToast(result?.message ?: "Failed to change password")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnChangePassword.isEnabled = true
                    showToast(getString(R.string.toast_network_error))
                }
            }
        }
    }
}
