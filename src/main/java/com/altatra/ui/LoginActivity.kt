/*
 * Runs a sign-in flow that uses one action button. The mode field starts at CHECK, a server lookup
 * of the mobile number moves it to LOGIN or SIGNUP, and a back press returns it to CHECK. Each
 * request runs in a coroutine on the IO dispatcher and switches to Main before touching any view,
 * with showLoading(true) before it and showLoading(false) after it. At creation the screen also
 * asks for notification permission, subscribes to a messaging topic, and stores the FCM token for
 * later login and signup requests. It also loads a support WhatsApp number that forgot-password
 * needs.
 */
package com.altatra.ui

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.update.PrefManager
import com.google.firebase.messaging.FirebaseMessaging
import com.altatra.R
import com.altatra.network.LoginRequest
import com.altatra.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ================== LOGIN ACTIVITY ==================
class LoginActivity : BaseLocaleActivity() {

    /**
     * These views are looked up by resource name in initViews, so nothing may read them before
     * onCreate has called it.
     */
    private lateinit var etMobile: EditText
    private lateinit var etPassword: EditText
    private lateinit var etName: EditText
    private lateinit var etPin: EditText
    private lateinit var etPinConfirm: EditText
    private lateinit var progressBar: ProgressBar
    private lateinit var prefManager: PrefManager
    private lateinit var btnForgotPassword: TextView

    private lateinit var btnAction: Button
    private lateinit var passwordSection: View
    private lateinit var signupSection: View
    /**
     * The current step of the flow. The action button's click handler, the label restored by
     * showLoading(false) and onBackPressed all branch on it.
     */
    private var mode: Mode = Mode.CHECK
    @Volatile private var supportWhatsApp: String = ""

    /** Launcher for the notification permission request (API 33+) */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            Log.d("FCM", if (isGranted) "Notification permission granted" else "Notification permission denied")
        }

    /** Ask permission when needed */
    private fun askNotificationPermission() {
        // Below API 33 notification permission is not requested at runtime, so nothing happens
        // there. The launcher's callback only logs the result, and the flow continues either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                Log.d("FCM", "Notification permission already granted")
            } else {
                // Show the system permission dialog
                requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * The order matters. prefManager must exist before fetchFcmToken, whose callback writes the
     * token into its prefs. initViews must run before setupClickListeners, which attaches
     * listeners to the views it assigns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefManager = PrefManager(this)

        // The layout is found by name at runtime, and getIdentifier returns 0 when no such
        // resource exists.
        setContentView(getLayoutResourceId())


        initViews()
        setupClickListeners()

        startLogoPulse()
        fetchFcmToken()          // Fetch Firebase token
        fetchSupportContact()    // Fetch support contact for forgot password
    }

    private fun getLayoutResourceId() = resources.getIdentifier("activity_login", "layout", packageName)

    private fun initViews() {
        etMobile = findViewById(resources.getIdentifier("etMobile", "id", packageName))
        etPassword = findViewById(resources.getIdentifier("etPassword", "id", packageName))
        etName = findViewById(resources.getIdentifier("etName", "id", packageName))
        etPin = findViewById(resources.getIdentifier("etPin", "id", packageName))
        etPinConfirm = findViewById(resources.getIdentifier("etPinConfirm", "id", packageName))

        passwordSection = findViewById(resources.getIdentifier("passwordSection", "id", packageName))
        signupSection = findViewById(resources.getIdentifier("signupSection", "id", packageName))

        btnAction = findViewById(resources.getIdentifier("btnAction", "id", packageName))
        btnForgotPassword = findViewById<TextView>(resources.getIdentifier("btnForgotPassword", "id", packageName))

        progressBar = findViewById(resources.getIdentifier("progressBar", "id", packageName))
        // Must come after btnForgotPassword is assigned, because it reads and restyles that view's
        // current text.
        setupLoginAccentText()
    }

    private fun setupClickListeners() {
        // Unified action button: check / login / signup based on mode
        btnAction.setOnClickListener {
            // The same button performs three different actions. Each branch first validates the
            // current fields, and only then does it start a request.
            when (mode) {
                Mode.CHECK -> checkMobileAndProceed()
                Mode.LOGIN -> attemptLogin()
                Mode.SIGNUP -> attemptSignup()
            }
        }

        // Forgot Password click
        btnForgotPassword.setOnClickListener {
            handleForgotPassword()
        }
    }

    /**
     * Restyles the forgot-password text as an accent-coloured, bold, underlined link.
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at a span's edges from taking on its style.
     */
    private fun setupLoginAccentText() {
        val accentColor = ContextCompat.getColor(this, R.color.accent)

        val forgotText = btnForgotPassword.text.toString()
        val forgotSpan = SpannableString(forgotText).also {
            it.setSpan(
                ForegroundColorSpan(accentColor),
                0,
                it.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            it.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                it.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            it.setSpan(
                UnderlineSpan(),
                0,
                it.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        btnForgotPassword.text = forgotSpan

        val footerText = findViewById<TextView>(resources.getIdentifier("tvFooter", "id", packageName))
        val legalPrefix = getString(R.string.login_terms_prefix)
        val legalLink = getString(R.string.login_terms_link)
        // The footer is the prefix followed by the link text. The prefix is white and the rest is
        // accent, bold and underlined. For example, a 10-character prefix and a 5-character link
        // give spans 0..10 and 10..15.
        val footerSpannable = SpannableString("$legalPrefix$legalLink").also {
            it.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)),
                0,
                legalPrefix.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            it.setSpan(
                ForegroundColorSpan(accentColor),
                legalPrefix.length,
                it.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            it.setSpan(
                StyleSpan(Typeface.BOLD),
                legalPrefix.length,
                it.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            it.setSpan(
                UnderlineSpan(),
                legalPrefix.length,
                it.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        footerText.text = footerSpannable
    }

    /**
     * While loading, the button is disabled, so further taps cannot start a second request. Its
     * label is also blanked and it shrinks to 75% over 180 ms. Hiding the loader restores the
     * label from the current mode, so a caller that changes mode afterwards must set the label
     * itself.
     */
    private fun showLoading(show: Boolean, message: String = "Please wait") {
        if (show) {
            progressBar.visibility = View.VISIBLE
            btnAction.isEnabled = false
            btnAction.text = ""
            btnAction.animate().scaleX(0.75f).scaleY(0.75f).setDuration(180).start()
        } else {
            progressBar.visibility = View.GONE
            btnAction.isEnabled = true
            btnAction.animate().scaleX(1f).scaleY(1f).setDuration(180).start()
            // Restore normal text based on current mode
            btnAction.text = when (mode) {
                Mode.CHECK -> "CONTINUE"
                Mode.LOGIN -> "LOGIN"
                Mode.SIGNUP -> "SIGN UP"
            }
        }
    }

    /**
     * Exit confirmation shown from the CHECK step. "Leave" calls finishAffinity, which closes this
     * activity and the ones below it in the task. The width is 85% of the screen, e.g. 1080 px
     * gives 918 px.
     */
    private fun showThemedExitDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val view = layoutInflater.inflate(R.layout.dialog_exit_confirm, null)
        view.findViewById<TextView>(R.id.tvExitTitle).setText(R.string.exit_dialog_title_login)
        view.findViewById<TextView>(R.id.tvExitMessage).setText(R.string.exit_dialog_message_login)
        view.findViewById<TextView>(R.id.btnExitStay).setOnClickListener { dialog.dismiss() }
        view.findViewById<TextView>(R.id.btnExitLeave).setOnClickListener {
            dialog.dismiss()
            finishAffinity()
        }
        dialog.setContentView(view)
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.85).toInt(), android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
        // The window starts at 0.8 scale and fully transparent, then grows to full size and
        // opacity over 280 ms with a slight overshoot.
        dialog.window?.decorView?.apply {
            scaleX = 0.8f
            scaleY = 0.8f
            alpha = 0f
            animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(280)
                .setInterpolator(OvershootInterpolator(1.1f)).start()
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun startLogoPulse() {
        val pulse = AnimationUtils.loadAnimation(this, R.anim.pulse_glow)
        // The nullable lookup lets a layout without logoCard skip the animation instead of
        // failing.
        findViewById<View?>(R.id.logoCard)?.startAnimation(pulse)
    }

    // ================== Validation Methods ==================
    private fun validateMobile(mobile: String): Boolean {
        // Only the length is checked. Each validator shows its own toast and returns false, so
        // callers can simply return.
        if (mobile.length != 10) {
            showToast("Mobile number must be 10 digits")
            return false
        }
        return true
    }

    private fun validateName(name: String): Boolean {
        if (name.length < 2) {
            showToast("Enter valid name")
            return false
        }
        return true
    }

    private fun validatePassword(password: String): Boolean {
        if (password.length < 4) {
            showToast("Password must be at least 4 characters")
            return false
        }
        return true
    }

    private fun validatePin(pin: String): Boolean {
        if (pin.length < 4) {
            showToast("PIN must be at least 4 digits")
            return false
        }
        return true
    }

    // ================== API Methods ==================
    private fun attemptLogin() {
        val mobile = etMobile.text.toString()
        val password = etPassword.text.toString()

        // With short-circuit evaluation, a bad mobile number stops here, and the password is then
        // neither checked nor reported.
        if (!validateMobile(mobile) || !validatePassword(password)) return
        performLogin(mobile, password)
    }

    private fun attemptSignup() {
        val name = etName.text.toString()
        val mobile = etMobile.text.toString()
        val pin = etPin.text.toString()

        // Checked in order mobile, name, PIN, then the confirm PIN, and the first failure stops
        // the signup.
        if (!validateMobile(mobile) || !validateName(name) || !validatePin(pin)) return
        // The confirmation is compared only after the PIN has passed its length check.
        if (pin != etPinConfirm.text.toString()) {
            showToast("PINs do not match")
            return
        }
        performSignup(name, mobile, pin)
    }

    /** Check mobile and automatically switch to Login or Signup UI */
    private fun checkMobileAndProceed() {
        val mobile = etMobile.text.toString()
        // The number is validated before the loader shows, so a bad number gives only a toast and
        // no request.
        if (!validateMobile(mobile)) return

        showLoading(true, "Checking...")

        // lifecycleScope cancels this coroutine when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.checkMobile(mapOf("mobile" to mobile))
                withContext(Dispatchers.Main) {
                    // The loader is hidden before mode changes, so it restores the old label. The
                    // branches below then overwrite it.
                    showLoading(false)

                    if (response.isSuccessful && response.body() != null) {
                        val api = response.body()!!
                        // Missing data counts as not existing, and a missing status counts as
                        // "Inactive". Example: exists=true with status "Active" goes to LOGIN.
                        // exists=false with any status goes to SIGNUP. exists=true with status
                        // "Blocked" only shows the inactive toast and stays in CHECK.
                        val exists = api.data?.exists == true
                        val statusStr = api.data?.status ?: "Inactive"
                        val isActive = statusStr == "Active"

                        if (exists && isActive) {
                            // Show login UI
                            mode = Mode.LOGIN
                            passwordSection.visibility = View.VISIBLE
                            signupSection.visibility = View.GONE
                            btnAction.text = "LOGIN"
                            etPassword.requestFocus()
                        } else if (!exists) {
                            // Show signup UI
                            mode = Mode.SIGNUP
                            passwordSection.visibility = View.GONE
                            signupSection.visibility = View.VISIBLE
                            btnAction.text = "SIGN UP"
                            etName.requestFocus()
                        } else {
                            showToast("Account inactive. Contact support.")
                        }
                    } else {
                        // An HTTP failure or an empty body leaves the mode unchanged, so the user
                        // can tap again.
                        showToast("Check failed: ${response.message()}")
                    }
                }
            } catch (e: Exception) {
                // Any exception, including a cancelled request, is reported on the main thread and
                // the loader is hidden.
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    showToast("Network error: ${e.message}")
                }
            }
        }
    }

    /** Fetch FCM token and store it locally for later requests */
    private fun fetchFcmToken() {
        // Ask notification permission first
        askNotificationPermission()

        // Subscribe to topic
        FirebaseMessaging.getInstance().subscribeToTopic("jordan")
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // The subscription result is only logged, and a failure is silently ignored.
                    Log.d("FCM", "Subscribed to topic: jordan")
                }
            }

        // Fetch FCM token
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                Log.d("FCM", "FCM token received")
                // Stored under "firebase_token", which performLogin and performSignup read. If the
                // token has not arrived when the user submits, login sends null and signup sends
                // an empty string.
                prefManager.prefs.edit().putString("firebase_token", token).apply()
            } else {
                Log.e("FCM", "Failed to get FCM token", task.exception)
            }
        }
    }

    /** Fetch support contact for forgot password feature */
    private fun fetchSupportContact() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The response is written only when it succeeds. On any failure supportWhatsApp
                // stays empty, and the error is only logged.
                val response = RetrofitClient.apiService.getContact(emptyMap())
                if (response.isSuccessful && response.body() != null) {
                    supportWhatsApp = response.body()!!.data?.whatsapp ?: ""
                }
            } catch (e: Exception) {
                Log.e("Login", "Failed to fetch support contact: ${e.message}")
            }
        }
    }

    /** Handle Forgot Password click - check mobile and open WhatsApp if exists */
    private fun handleForgotPassword() {
        val mobile = etMobile.text.toString()

        // This repeats the length check with its own messages, and adds a separate message for an
        // empty field. Both cases move focus back to the mobile field.
        if (mobile.isEmpty()) {
            showToast("Please enter your mobile number first")
            etMobile.requestFocus()
            return
        }

        if (mobile.length != 10) {
            showToast("Please enter a valid 10-digit mobile number")
            etMobile.requestFocus()
            return
        }

        // The check runs before any network call, so no lookup is made while the support number is
        // unknown.
        if (supportWhatsApp.isBlank()) {
            showToast("Support not available. Please try again later.")
            return
        }

        showLoading(true, "Checking...")

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.checkMobile(mapOf("mobile" to mobile))
                withContext(Dispatchers.Main) {
                    showLoading(false)

                    if (response.isSuccessful && response.body() != null) {
                        val api = response.body()!!
                        val exists = api.data?.exists == true
                        val name = api.data?.name ?: ""

                        // Unlike checkMobileAndProceed, the status is not read here, so any
                        // existing number opens WhatsApp. An unknown number switches the screen to
                        // signup, just as the check step does.
                        if (exists) {
                            // Open WhatsApp with pre-filled message
                            openWhatsAppForPasswordReset(mobile, name)
                        } else {
                            // Number not registered, switch to signup mode
                            mode = Mode.SIGNUP
                            passwordSection.visibility = View.GONE
                            signupSection.visibility = View.VISIBLE
                            btnAction.text = "SIGN UP"
                            etName.requestFocus()
                            showToast("Number not registered. Please sign up.")
                        }
                    } else {
                        showToast("Check failed: ${response.message()}")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    showToast("Network error: ${e.message}")
                }
            }
        }
    }

    /** Open WhatsApp with password reset request message */
    private fun openWhatsAppForPasswordReset(mobile: String, name: String) {
        try {
            // Every non-digit is removed, e.g. "+1 (555) 010-2000" becomes "15550102000".
            val cleanNumber = supportWhatsApp.replace("[^0-9]".toRegex(), "")
            // trimIndent drops the blank first line and the whitespace-only last line, which
            // leaves exactly three lines of message.
            val message = """
Number: $mobile
Name: $name
I forgot my password
            """.trimIndent()
            // Form encoding turns spaces into "+" and newlines into "%0A", e.g. "Number: 12"
            // becomes "Number%3A+12".
            val encodedMsg = java.net.URLEncoder.encode(message, "UTF-8")
            val url = "https://wa.me/$cleanNumber?text=$encodedMsg"

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // If no app can handle the link, startActivity throws and the catch below shows a
            // toast.
            startActivity(intent)
        } catch (e: Exception) {
            showToast("Could not open WhatsApp: ${e.message}")
        }
    }

    private fun performLogin(mobile: String, password: String) {
        showLoading(true, "Logging in...")

        // Unlike the lookups, this scope is not bound to the activity's lifecycle, so the request
        // continues even if the screen is closed.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Null when the token callback has not yet stored anything. The null is passed
                // straight into the request.
                val firebaseToken = prefManager.prefs.getString("firebase_token", null)
                val loginRequest = LoginRequest(
                    mobile = mobile,
                    password = password,
                    firebaseToken = firebaseToken
                )

                val response = RetrofitClient.apiService.login(loginRequest)
                withContext(Dispatchers.Main) {
                    showLoading(false)

                    if (response.isSuccessful && response.body() != null) {
                        val loginResponse = response.body()!!
                        // A successful HTTP status is not enough. The body's success flag must be
                        // true and data must be present, or else the server's message (or a
                        // default) is shown.
                        if (loginResponse.success && loginResponse.data != null) {
                            val user = loginResponse.data
                            // The user fields are saved before the logged-in flag is set. Then
                            // this screen is replaced by the home screen.
                            prefManager.saveUser(user.name, user.mobile, user.userId, user.balance)
                            prefManager.prefs.edit().putBoolean("is_logged_in", true).apply()

                            showToast(loginResponse.message ?: "Login successful!")
                            navigateToHome()
                        } else {
                            showToast(loginResponse.message ?: "Login failed")
                        }
                    } else {
                        showToast("Server error: ${response.message()}")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    showToast("Network error: ${e.message}")
                }
            }
        }
    }

    private fun performSignup(name: String, mobile: String, pin: String) {
        showLoading(true, "Signing up...")

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Signup sends an empty string where login would send null. The PIN goes to the
                // server under the "password" key.
                val firebaseToken = prefManager.prefs.getString("firebase_token", null) ?: ""
                val registerMap = mapOf(
                    "name" to name,
                    "mobile" to mobile,
                    "password" to pin,
                    "firebase_token" to firebaseToken
                )

                val response = RetrofitClient.apiService.register(registerMap)
                withContext(Dispatchers.Main) {
                    showLoading(false)

                    if (response.isSuccessful && response.body() != null) {
                        val regResponse = response.body()!!
                        // The same two-level check as login: a successful HTTP status, then the
                        // body's success flag together with data.
                        if (regResponse.success && regResponse.data != null) {
                            val user = regResponse.data
                            // The user is saved and the logged-in flag is set, the same as after
                            // login.
                            prefManager.saveUser(user.name, user.mobile, user.userId, user.balance)

                            // Mark the user as logged in
                            prefManager.prefs.edit().putBoolean("is_logged_in", true).apply()

                            showToast("Signup successful")
                            navigateToHome()
                        } else {
                            showToast(regResponse.message ?: "Signup failed")
                        }
                    } else {
                        showToast("Server error: ${response.message()}")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    showToast("Network error: ${e.message}")
                }
            }
        }
    }

    /**
     * finish removes the login screen, so pressing back on the home screen does not return here.
     */
    private fun navigateToHome() {
        val intent = Intent(this, HomeActivity::class.java)
        startActivity(intent)
        finish()
    }

    // hardware back behavior for unified page
    override fun onBackPressed() {
        // In CHECK, back asks whether to exit. In LOGIN or SIGNUP it resets the screen to the
        // CHECK step, hides both sections and clears the password, name and PIN fields. The mobile
        // number is kept.
        when (mode) {
            Mode.CHECK -> {
                showThemedExitDialog()
            }
            Mode.LOGIN, Mode.SIGNUP -> {
                // Return to mobile check state
                mode = Mode.CHECK
                passwordSection.visibility = View.GONE
                signupSection.visibility = View.GONE
                btnAction.text = "CONTINUE"
                etMobile.requestFocus()
                // Clear fields
                etPassword.text?.clear()
                etName.text?.clear()
                etPin.text?.clear()
            }
        }
    }
}
