/*
 * Builds the settings screen: it shows the stored user name and the app version, and it offers web
 * links, a language choice and logout. The links open WebViewActivity, passing the URL and page
 * title as extras. Picking a language stores it, applies it as the app locale and rebuilds the
 * screen. Logout wipes the "LifenestPrefs" file, which is the same file SplashActivity reads to
 * decide where to go, so the next launch routes to IndexActivity.
 */
package com.elnodex.lifenest

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

class SettingsActivity : BaseActivity() {

    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        prefs = getSharedPreferences("LifenestPrefs", MODE_PRIVATE)

        val privacyPolicyButton = findViewById<RelativeLayout>(R.id.privacy_policy_button)

        privacyPolicyButton.setOnClickListener {
            openWebView("Privacy Policy", "https://policies.example/privacy-policy.php")
        }

        val languageButton = findViewById<RelativeLayout>(R.id.language_button)
        val userNameText = findViewById<TextView>(R.id.user_name_text)
        val termsButton = findViewById<RelativeLayout>(R.id.terms_button)
        val logoutButton = findViewById<Button>(R.id.logout_button)
        val versionText = findViewById<TextView>(R.id.version_text)

        // If USER_NAME has not been stored, the label shows "User" instead.
        userNameText.text = prefs.getString("USER_NAME", "User")

        // The version is read from this app's own package info; if that lookup throws
        // NameNotFoundException, the label shows "N/A".
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            versionText.text = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            versionText.text = "N/A"
        }

        termsButton.setOnClickListener {
            val url = "https://policies.example/faq.php"
            openWebView("Terms of Use", url)
        }

        languageButton.setOnClickListener { showLanguageDialog() }
        logoutButton.setOnClickListener { logoutUser() }

        setupBottomNavigation(R.id.bottom_navigation, R.id.nav_profile)

    }

    private fun openWebView(title: String, url: String) {
        val intent = Intent(this, WebViewActivity::class.java).apply {
            putExtra("EXTRA_URL", url)
            putExtra("EXTRA_TITLE", title)
        }
        startActivity(intent)
    }

    private fun showLanguageDialog() {
        val languages = arrayOf("English", "Tiếng Việt")
        AlertDialog.Builder(this)
            .setTitle("Select Language")
            .setItems(languages) { _, which ->
                val langCode = if (which == 0) "en" else "vi"
                setLocale(langCode)
            }
            .show()
    }

    private fun setLocale(langCode: String) {
        // The choice is saved under APP_LANGUAGE before the locale changes, so the stored value
        // and the active locale match.
        prefs.edit().putString("APP_LANGUAGE", langCode).apply()
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(langCode))
        recreate()
    }

    private fun logoutUser() {
        // Clearing every key also removes USER_NAME and APP_LANGUAGE, which sends the user through
        // the logged-out path afterwards.
        prefs.edit().clear().apply()
        val intent = Intent(this, IndexActivity::class.java).apply {
            // NEW_TASK combined with CLEAR_TASK drops the whole back stack, so Back cannot return
            // to screens from the logged-in session.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }
}
