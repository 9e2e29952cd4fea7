/*
 * Shows and edits the user's profile inside the page shell from BasePageActivity. On create, the
 * form is first filled from the name and mobile saved in PrefManager, then the server profile is
 * fetched in the background and overwrites the fields if the call succeeds. Saving checks the
 * form, sends the name, an optional email and the stored mobile, and on success stores the new
 * name locally. Both requests use the stored mobile number as their key and do not run without it.
 * Each request runs on the IO dispatcher and switches to Main before touching any view.
 */
package com.altatra.ui

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import app.update.PrefManager
import com.altatra.R
import com.altatra.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.lifecycle.lifecycleScope

class ProfileActivity : BasePageActivity() {

    // ── Views ─────────────────────────────────────────────────────────────────
    private lateinit var tvProfileInitial: TextView
    private lateinit var tvProfileName: TextView
    private lateinit var tvProfileMobile: TextView
    private lateinit var etProfileName: EditText
    private lateinit var etProfileEmail: EditText
    private lateinit var etProfileMobile: EditText
    private lateinit var tvJoinedDate: TextView
    private lateinit var tvAccountStatus: TextView
    private lateinit var btnSaveProfile: Button
    private var loadingOverlay: FrameLayout? = null

    private lateinit var prefManager: PrefManager

    override val drawerMenuId = R.id.nav_settings
    override val bottomMenuId = R.id.bottom_home
    override fun pageTitleRes() = R.string.profile_edit_title

    // ── Lifecycle ─────────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefManager = PrefManager(this)
        // setupUI must run before fetchProfile, because the fetch callback writes to the lateinit
        // views that setupUI binds.
        setupUI()
        fetchProfile()
    }

    // ── UI Setup ──────────────────────────────────────────────────────────────
    private fun setupUI() {
        // If the base page has no content container, no views get bound.
        val container = contentContainer ?: return
        // Clearing the container first stops a repeat setup from stacking a second copy of the
        // layout.
        container.removeAllViews()

        // The layout is inflated with attachToRoot false so it takes the container's layout
        // params, then it is added explicitly.
        val root = LayoutInflater.from(this)
            .inflate(R.layout.activity_profile, container, false)
        container.addView(root)

        tvProfileInitial = root.findViewById(R.id.tvProfileInitial)
        tvProfileName = root.findViewById(R.id.tvProfileName)
        tvProfileMobile = root.findViewById(R.id.tvProfileMobile)
        etProfileName = root.findViewById(R.id.etProfileName)
        etProfileEmail = root.findViewById(R.id.etProfileEmail)
        etProfileMobile = root.findViewById(R.id.etProfileMobile)
        tvJoinedDate = root.findViewById(R.id.tvJoinedDate)
        tvAccountStatus = root.findViewById(R.id.tvAccountStatus)
        btnSaveProfile = root.findViewById(R.id.btnSaveProfile)

        // Cached values show at once, before the network reply. A saved name "dev" gives the
        // initial "D", and a missing name shows "User" with the initial "U".
        val savedName = prefManager.getUserName() ?: "User"
        val savedMobile = prefManager.getMobile() ?: ""
        tvProfileInitial.text = savedName.firstOrNull()?.toString()?.uppercase() ?: "U"
        tvProfileName.text = savedName
        // The country prefix is fixed, so an empty saved mobile shows just "+91 ".
        tvProfileMobile.text = "+91 $savedMobile"
        etProfileName.setText(savedName)
        etProfileMobile.setText(savedMobile)

        btnSaveProfile.setOnClickListener { saveProfile() }
    }

    // ── API: Fetch profile ────────────────────────────────────────────────────
    private fun fetchProfile() {
        // With no stored mobile there is nothing to query, and the form keeps its cached values.
        val mobile = prefManager.getMobile() ?: return

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getProfile(mapOf("mobile" to mobile))

                withContext(Dispatchers.Main) {
                    val profile = response.body()?.data

                    // All three conditions must hold. Otherwise the cached values stay on screen
                    // with no message, and thrown exceptions are also swallowed below.
                    if (response.isSuccessful && response.body()?.success == true && profile != null) {
                        // The name falls back from the server value to the saved name, then to
                        // "User".
                        val name = profile.name ?: prefManager.getUserName() ?: "User"
                        val email = profile.email ?: ""
                        val joined = profile.joinedDate ?: "--"
                        val status = profile.status ?: "Active"

                        tvProfileInitial.text =
                            name.firstOrNull()?.toString()?.uppercase() ?: "U"
                        tvProfileName.text = name
                        etProfileName.setText(name)
                        etProfileEmail.setText(email)
                        tvJoinedDate.text = joined
                        tvAccountStatus.text = status

                        // Matching ignores case, so "BLOCKED" gets the same colour as "inactive".
                        // Any status not listed gets the third colour.
                        val statusColor = when (status.lowercase()) {
                            "active" -> 0xFF10B981.toInt()
                            "blocked", "inactive" -> 0xFFEF4444.toInt()
                            else -> 0xFF6B7280.toInt()
                        }
                        tvAccountStatus.setTextColor(statusColor)
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    // ── API: Save profile ─────────────────────────────────────────────────────
    private fun saveProfile() {
        // Input is trimmed before the checks, so " a " has length 1 and is rejected.
        val name = etProfileName.text?.toString()?.trim() ?: ""
        val email = etProfileEmail.text?.toString()?.trim() ?: ""
        // Without a stored mobile, the save stops with no toast.
        val mobile = prefManager.getMobile() ?: return

        if (name.length < 2) {
            showToast(getString(R.string.profile_err_name))
            return
        }

        // Email is optional: an empty value skips the format check.
        if (email.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showToast(getString(R.string.profile_err_email))
            return
        }

        // The button stays disabled until a reply or an error, which blocks duplicate submits.
        // Both paths below enable it again.
        btnSaveProfile.isEnabled = false
        btnSaveProfile.text = getString(R.string.profile_saving)

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val body = buildMap {
                    put("mobile", mobile)
                    put("name", name)
                    // An empty email is left out of the request map instead of being sent as a
                    // blank value.
                    if (email.isNotEmpty()) put("email", email)
                }

                val response = RetrofitClient.apiService.updateProfile(body)

                withContext(Dispatchers.Main) {
                    btnSaveProfile.isEnabled = true
                    btnSaveProfile.text = getString(R.string.profile_save_changes)

                    if (response.isSuccessful && response.body()?.success == true) {
                        showToast(getString(R.string.profile_updated))
                        // The name is stored locally only after the server confirms the update.
                        prefManager.prefs.edit().putString("user_name", name).apply()

                        tvProfileInitial.text =
                            name.firstOrNull()?.toString()?.uppercase() ?: "U"
                        tvProfileName.text = name
                    } else {
                        // The server's message is shown when present, otherwise a fixed fallback
                        // text.
                        showToast(response.body()?.message ?: "Failed to update profile")
                    }
                }
            } catch (e: Exception) {
                // Network or parsing failures restore the button and show the generic network
                // error.
                withContext(Dispatchers.Main) {
                    btnSaveProfile.isEnabled = true
                    btnSaveProfile.text = getString(R.string.profile_save_changes)
                    showToast(getString(R.string.toast_network_error))
                }
            }
        }
    }
}
