package com.elnodex.lifenest

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    private val SPLASH_TIMEOUT: Long = 3000 // 3 seconds
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Posting to the main looper runs the check on the UI thread after 3000 ms.
        handler.postDelayed({
            val prefs = getSharedPreferences("LifenestPrefs", MODE_PRIVATE)
            // Login state depends only on whether USER_NAME exists.
            val userName = prefs.getString("USER_NAME", null)

            val intent = if (userName != null) {
                // User is logged in, go to dashboard
                Intent(this, DashboardActivity::class.java)
            } else {
                // User is not logged in, go to index page
                Intent(this, IndexActivity::class.java)
            }

            startActivity(intent)
            // Finishing keeps the splash screen out of the back stack.
            finish()
        }, SPLASH_TIMEOUT)
    }

    override fun onDestroy() {
        // Leaving with Back before the delay ends opens no next screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
