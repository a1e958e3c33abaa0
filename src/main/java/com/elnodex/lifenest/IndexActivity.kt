/*
 * Collects the user's name on an entry screen and lets them switch the app language between
 * English and Vietnamese. The trimmed name is saved to private preferences under USER_NAME and
 * also passed as an intent extra to DashboardActivity, and then this activity finishes. The
 * language buttons set the per-app locale through AppCompatDelegate, and their checked state comes
 * from that locale when the screen is created.
 */
package com.elnodex.lifenest

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.google.android.material.button.MaterialButton

class IndexActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_index)

        // Assigned in onCreate before any listener is attached, so prefs is initialized by the
        // time the continue button can write to it.
        prefs = getSharedPreferences("LifenestPrefs", Context.MODE_PRIVATE)

        val nameEditText = findViewById<EditText>(R.id.name_edit_text)
        val continueButton = findViewById<Button>(R.id.continue_button)
        val englishButton = findViewById<MaterialButton>(R.id.english_button)
        val vietnameseButton = findViewById<MaterialButton>(R.id.vietnamese_button)

        // Set initial button state based on current language
        val currentLang = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        // toLanguageTags gives a comma-separated list such as "vi" or "en-US". The substring check
        // picks Vietnamese for any tag containing "vi". When no app locale has been set the list
        // is empty, so English is checked.
        if (currentLang.contains("vi")) {
            vietnameseButton.isChecked = true
        } else {
            englishButton.isChecked = true
        }

        // A single function to update the style of the buttons
        fun updateButtonStyles() {
            val selectedBackgroundColor = Color.WHITE
            val unselectedBackgroundColor = Color.parseColor("#6A82B4")
            val selectedTextColor = Color.parseColor("#5871a1")
            val unselectedTextColor = Color.WHITE

            // Only englishButton's state is tested; if it is not checked, the Vietnamese button
            // gets the selected look, so exactly one of the two ever appears selected.
            if (englishButton.isChecked) {
                englishButton.setBackgroundColor(selectedBackgroundColor)
                englishButton.setTextColor(selectedTextColor)

                vietnameseButton.setBackgroundColor(unselectedBackgroundColor)
                vietnameseButton.setTextColor(unselectedTextColor)
            } else {
                vietnameseButton.setBackgroundColor(selectedBackgroundColor)
                vietnameseButton.setTextColor(selectedTextColor)

                englishButton.setBackgroundColor(unselectedBackgroundColor)
                englishButton.setTextColor(unselectedTextColor)
            }
        }

        // Set the initial style
        updateButtonStyles()

        // Set listeners
        englishButton.setOnClickListener { setLocale("en") }
        // setLocale only changes the application-wide locale. Button styling is applied from the
        // checked state when onCreate runs, not inside these listeners.
        vietnameseButton.setOnClickListener { setLocale("vi") }

        continueButton.setOnClickListener {
            // Trimmed so that a name made only of spaces counts as empty and shows the prompt
            // toast instead of being saved.
            val userName = nameEditText.text.toString().trim()
            if (userName.isNotEmpty()) {
                // apply() writes to preferences asynchronously; the same name is also put into the
                // intent extra below.
                prefs.edit().putString("USER_NAME", userName).apply()
                val intent = Intent(this, DashboardActivity::class.java).apply {
                    putExtra("USER_NAME", userName)
                }
                startActivity(intent)
                // finish removes this screen from the back stack once the dashboard has been
                // started.
                finish()
            } else {
                Toast.makeText(this, getString(R.string.enter_name_prompt), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setLocale(languageCode: String) {
        // A single tag such as "vi" yields a one-entry locale list.
        val appLocale = LocaleListCompat.forLanguageTags(languageCode)
        AppCompatDelegate.setApplicationLocales(appLocale)
    }
}
