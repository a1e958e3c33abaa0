/*
 * Gives subclass screens one shared bottom-navigation handler that starts the matching screen for
 * each tapped item. A subclass must call a setupBottomNavigation overload after setContentView,
 * because both overloads look the view up by id. The two-argument form also highlights the current
 * screen's item and ignores taps on it.
 */
package com.elnodex.lifenest

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView

abstract class BaseActivity : AppCompatActivity() {

    fun setupBottomNavigation(navViewId: Int, selectedItemId: Int) {
        val bottomNavigationView = findViewById<BottomNavigationView>(navViewId)
        // The item is selected before the listener is attached, so this initial highlight triggers
        // no navigation.
        bottomNavigationView.selectedItemId = selectedItemId
        setupListener(bottomNavigationView, selectedItemId)
    }

    fun setupBottomNavigation(navViewId: Int) {
        val bottomNavigationView = findViewById<BottomNavigationView>(navViewId)
        // -1 matches no menu id, so every item navigates when tapped, including one that is
        // already highlighted.
        setupListener(bottomNavigationView, -1)
    }

    private fun setupListener(bottomNavigationView: BottomNavigationView, currentScreenId: Int) {
        bottomNavigationView.setOnItemSelectedListener { item ->
            if (item.itemId == currentScreenId) {
                return@setOnItemSelectedListener false
            }
            // Returning true lets the tapped item become selected, while unknown ids return false
            // and leave the selection as it is.
            when (item.itemId) {
                R.id.nav_home -> {
                    val intent = Intent(this, DashboardActivity::class.java).apply {
                        // REORDER_TO_FRONT brings an existing instance of the target to the top of
                        // the task instead of creating another, and every destination below uses
                        // the same flag.
                        flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    }
                    startActivity(intent)
                    true
                }
                R.id.nav_chat -> {
                    val intent = Intent(this, AiChatActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    }
                    startActivity(intent)
                    true
                }
                R.id.nav_image_ai -> {
                    val intent = Intent(this, ImageAiActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    }
                    startActivity(intent)
                    true
                }
                R.id.nav_profile -> {
                    val intent = Intent(this, SettingsActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    }
                    startActivity(intent)
                    true
                }
                else -> false
            }
        }
    }
}
