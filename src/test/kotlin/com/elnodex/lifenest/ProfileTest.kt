/*
 * Robolectric tests for agent creation, the settings screen and the in-app web page. Each test
 * builds the activity, acts on its views, and reads the intent it started through the shadow
 * activity. The tests check what the screens store in, or clear from, the shared "LifenestPrefs"
 * store. Settings is built twice, before and after names are committed, because it shows what the
 * store holds when it is set up.
 */
package com.elnodex.lifenest

import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** Create agent, settings and the web page. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("LifenestPrefs", Context.MODE_PRIVATE)

    @Test
    fun createAgentStoresTrimmedNameAndOpensChat() {
        val activity = Robolectric.buildActivity(CreateAgentActivity::class.java).setup().get()
        val name = activity.findViewById<EditText>(R.id.agent_name_edit_text)
        val create = activity.findViewById<Button>(R.id.create_agent_button)
        // A name of spaces only counts as empty, so the click starts nothing and stores nothing.
        name.setText("  ")
        create.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(prefs.getString("AGENT_NAME", null))

        // Surrounding spaces are trimmed before the name is stored and passed on, so " Max "
        // becomes "Max" in both places.
        name.setText(" Max ")
        create.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, next.component?.className)
        assertEquals("Max", next.getStringExtra("AGENT_NAME"))
        assertEquals("Max", prefs.getString("AGENT_NAME", null))
        // The creation screen finishes itself after opening the chat.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun settingsShowsProfileOpensPagesChangesLanguageAndLogsOut() {
        // Built while the store is empty, so the profile falls back to "User".
        var activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("User", activity.findViewById<TextView>(R.id.user_name_text).text.toString())
        prefs.edit().putString("USER_NAME", "Ann").putString("AGENT_NAME", "Max").commit()
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        activity = controller.get()
        assertEquals("Ann", activity.findViewById<TextView>(R.id.user_name_text).text.toString())
        assertEquals("1.0", activity.findViewById<TextView>(R.id.version_text).text.toString())

        // Each legal row opens WebViewActivity with its title and URL as extras. Only the https
        // scheme of the URL is checked, so the address itself can change without breaking the
        // test.
        for ((row, title) in listOf(R.id.privacy_policy_button to "Privacy Policy", R.id.terms_button to "Terms of Use")) {
            activity.findViewById<View>(row).performClick()
            val page = shadowOf(activity).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, page.component?.className)
            assertEquals(title, page.getStringExtra("EXTRA_TITLE"))
            assertTrue(page.getStringExtra("EXTRA_URL")!!.startsWith("https://"))
        }

        activity.findViewById<View>(R.id.language_button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicking list position 1 picks the second language entry. The test expects that entry to
        // be Vietnamese: its tag is stored under APP_LANGUAGE and also set as the application
        // locale.
        dialog.listView.performItemClick(null, 1, 1)
        assertEquals("vi", prefs.getString("APP_LANGUAGE", null))
        assertEquals("vi", AppCompatDelegate.getApplicationLocales().toLanguageTags())

        activity = controller.get()
        activity.findViewById<View>(R.id.logout_button).performClick()
        // Logout empties the whole store, not just the names.
        assertTrue(prefs.all.isEmpty())
        val index = shadowOf(activity).nextStartedActivity
        assertEquals(IndexActivity::class.java.name, index.component?.className)
        // The flags must be exactly NEW_TASK and CLEAR_TASK, which start sign-in in a new task
        // with every earlier screen removed.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, index.flags)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webPageShowsTitleLoadsUrlAndUpFinishes() {
        // The intent is built by hand so that the extras the page reads can be chosen freely.
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra("EXTRA_TITLE", "Terms of Use").putExtra("EXTRA_URL", "https://policies.example/faq.php")
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        assertEquals("Terms of Use", activity.supportActionBar?.title)
        // lastLoadedUrl from the WebView shadow records what loadUrl received, without any network
        // access.
        assertEquals("https://policies.example/faq.php", shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        // A RoboMenuItem with android.R.id.home acts as the action bar's up arrow; handling it
        // finishes the page.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }
}
