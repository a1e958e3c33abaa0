/*
 * Launches the app through its launcher intent under Robolectric and lets the main looper run for
 * three seconds. It then opens whatever activity the first one started and prints up to four of
 * that screen's visible texts.
 */
package com.elnodex.lifenest

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Not part of the test suite: `mvn -q test -Dtest=AppStart` starts the app from its launcher
 * activity, as the home screen would, and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // !! fails the run at once if the package declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var screen = open(launch)
        println("Started ${screen.javaClass.simpleName}")
        // Runs three seconds of queued main-looper work so that a delayed start can happen before
        // nextStartedActivity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // If the first activity started nothing, the run ends after the first line.
        screen = open(shadowOf(screen).nextStartedActivity ?: return)
        val texts = mutableListOf<String>()
        fun collect(view: android.view.View) {
            if (view is TextView && view.isShown && view.text.isNotBlank()) texts += view.text.toString()
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(screen.window.decorView)
        println("Reached ${screen.javaClass.simpleName}: ${texts.take(4).joinToString(" | ")}")
    }

    /**
     * setup() drives create, start, resume and visible, so the window's views exist before they
     * are walked.
     */
    private fun open(intent: Intent): Activity = Robolectric.buildActivity(
        Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent
    ).setup().get()
}
