/*
 * Robolectric tests for launch routing, the sign-in screen and its language buttons. The splash
 * test advances the main looper's fake clock. That way it pins when the splash hands over to the
 * next screen, and checks that the target depends on whether a USER_NAME is stored. The sign-in
 * tests type into the name field and check the toast, the started intent and the stored name. The
 * language test switches to Vietnamese, recreates the screen under a matching resource qualifier,
 * and reads back the text and the selected style.
 */
package com.elnodex.lifenest

import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.button.MaterialButton
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Launch routing, sign-in and the sign-in language. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("LifenestPrefs", Context.MODE_PRIVATE)

    /**
     * Nothing has started after 2900 ms of fake time, but the next screen has started and the
     * splash is finishing after 3000 ms, so the handover must fall in that last 100 ms.
     */
    private fun splashTarget(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity.component?.className
    }

    @Test
    fun splashRoutesOnStoredUserName() {
        // The store is empty here, so the splash routes to sign-in; after a name is committed, a
        // new splash routes to the dashboard.
        assertEquals(IndexActivity::class.java.name, splashTarget())
        prefs.edit().putString("USER_NAME", "Ann").commit()
        assertEquals(DashboardActivity::class.java.name, splashTarget())
    }

    @Test
    fun signInStoresTrimmedNameAndBlankNameShowsToast() {
        val activity = Robolectric.buildActivity(IndexActivity::class.java).setup().get()
        val name = activity.findViewById<EditText>(R.id.name_edit_text)
        val continueButton = activity.findViewById<Button>(R.id.continue_button)
        // A name of spaces only counts as blank: a toast with enter_name_prompt appears, and
        // nothing is started or stored.
        name.setText("   ")
        continueButton.performClick()
        assertEquals(activity.getString(R.string.enter_name_prompt), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(prefs.getString("USER_NAME", null))

        // Only the ends are trimmed and the inner space stays, so "  Ann Lee " becomes "Ann Lee"
        // in both the extra and the store.
        name.setText("  Ann Lee ")
        continueButton.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(DashboardActivity::class.java.name, next.component?.className)
        assertEquals("Ann Lee", next.getStringExtra("USER_NAME"))
        assertEquals("Ann Lee", prefs.getString("USER_NAME", null))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun vietnameseButtonSetsAppLocaleAndIsStyledSelected() {
        val controller = Robolectric.buildActivity(IndexActivity::class.java).setup()
        var activity = controller.get()
        val english = activity.findViewById<MaterialButton>(R.id.english_button)
        assertTrue(english.isChecked)
        // The selected language button shows #5871a1 text; after switching, the other button turns
        // white, as checked at the end.
        assertEquals(Color.parseColor("#5871a1"), english.currentTextColor)

        activity.findViewById<Button>(R.id.vietnamese_button).performClick()
        assertEquals("vi", AppCompatDelegate.getApplicationLocales().toLanguageTags())

        // On Android 13+ the system applies the app locale to the app's configuration.
        RuntimeEnvironment.setQualifiers("+vi")
        // recreate() builds a new instance under the "+vi" qualifier, so resources resolve to the
        // Vietnamese strings and the button state is read from that instance.
        activity = controller.recreate().get()
        assertEquals("Tiếp tục", activity.findViewById<Button>(R.id.continue_button).text.toString())
        val vietnamese = activity.findViewById<MaterialButton>(R.id.vietnamese_button)
        assertTrue(vietnamese.isChecked)
        assertFalse(activity.findViewById<MaterialButton>(R.id.english_button).isChecked)
        assertEquals(Color.parseColor("#5871a1"), vietnamese.currentTextColor)
        assertEquals(Color.WHITE, activity.findViewById<MaterialButton>(R.id.english_button).currentTextColor)
    }
}
