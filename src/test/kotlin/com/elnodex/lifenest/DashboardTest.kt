/*
 * Robolectric tests that build DashboardActivity, act on its cards and bottom navigation, and
 * check which screen each action starts. Each helper pops the next started intent from the shadow
 * activity, so an assertion sees only the intent from its own click, and null means nothing was
 * started. The tests read and write the app's "LifenestPrefs" store. A stored agent name switches
 * where the agent card leads, and a stored user name fills the greeting. Robolectric gives each
 * test a fresh application, so the store starts empty in every test.
 */
package com.elnodex.lifenest

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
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
import org.robolectric.shadows.ShadowDialog

/** The dashboard and the bottom navigation. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("LifenestPrefs", Context.MODE_PRIVATE)

    /**
     * nextStartedActivity removes the intent it returns, so repeated calls never report the same
     * click twice.
     */
    private fun opened(activity: Activity, viewId: Int): Intent? {
        activity.findViewById<View>(viewId).performClick()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun greetsUserAndCardsOpenTheirScreens() {
        val activity = dashboard(Intent().putExtra("USER_NAME", "Ann"))
        assertEquals("Hello, Ann", activity.findViewById<TextView>(R.id.welcome_message_text).text.toString())
        val quote = activity.findViewById<TextView>(R.id.ai_quote_text).text.toString()
        // The test only checks that the shown quote is one entry of the ai_quotes array, so it
        // passes whichever entry the screen picks.
        assertTrue(activity.resources.getStringArray(R.array.ai_quotes).contains(quote))
        assertEquals("Ann", prefs.getString("USER_NAME", null))

        // With no AGENT_NAME stored, the agent card leads to agent creation.
        assertEquals(CreateAgentActivity::class.java.name, opened(activity, R.id.ai_agent_card)?.component?.className)
        // commit() writes synchronously, so the click on the next line already sees the name and
        // opens the chat with it as an extra.
        prefs.edit().putString("AGENT_NAME", "Max").commit()
        val chat = opened(activity, R.id.ai_agent_card)!!
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        assertEquals("Max", chat.getStringExtra("AGENT_NAME"))
        mapOf(
            R.id.ai_chat_card to AiChatActivity::class.java, R.id.cooking_card to CookingActivity::class.java,
            R.id.travel_card to TravelActivity::class.java, R.id.astrology_card to AstrologyActivity::class.java,
            R.id.prompts_card to PromptGeneratorActivity::class.java, R.id.image_ai_card to ImageAiActivity::class.java
        ).forEach { (card, screen) -> assertEquals(screen.name, opened(activity, card)?.component?.className) }

        // These three cards start no screen and show a dialog instead; getLatestDialog returns the
        // newest dialog, so each pass checks the one its own click opened, and got_it_button must
        // close it.
        for (card in listOf(R.id.health_card, R.id.video_ai_card, R.id.audio_ai_card)) {
            assertNull(opened(activity, card))
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            dialog.findViewById<View>(R.id.got_it_button).performClick()
            assertFalse(dialog.isShowing)
        }
    }

    @Test
    fun storedNameIsUsedWithoutExtraAndUserWithNeither() {
        // The first dashboard has neither an extra nor a stored name, so it greets "User"; the
        // second has only the stored name and uses it.
        assertEquals("Hello, User", dashboard().findViewById<TextView>(R.id.welcome_message_text).text.toString())
        prefs.edit().putString("USER_NAME", "Bo").commit()
        assertEquals("Hello, Bo", dashboard().findViewById<TextView>(R.id.welcome_message_text).text.toString())
    }

    /**
     * Setting selectedItemId runs the view's item-selected listener as a tap would, then pops the
     * started intent as opened() does.
     */
    private fun navigate(activity: Activity, item: Int): Intent? {
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = item
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun bottomNavigationOpensOtherScreensButNotTheCurrentOne() {
        val activity = dashboard()
        assertEquals(R.id.nav_home, activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
        assertNull(navigate(activity, R.id.nav_home))
        mapOf(
            R.id.nav_chat to AiChatActivity::class.java, R.id.nav_image_ai to ImageAiActivity::class.java,
            R.id.nav_profile to SettingsActivity::class.java
        ).forEach { (item, screen) ->
            val next = navigate(activity, item)!!
            assertEquals(screen.name, next.component?.className)
            // The flags are compared for equality, so the intent must carry REORDER_TO_FRONT and
            // no other flag; that flag brings an existing instance forward instead of stacking a
            // new one.
            assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, next.flags)
        }
        // The same rule is checked from the settings screen: its own item (profile) starts
        // nothing, while home leads back to the dashboard.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertNull(navigate(settings, R.id.nav_profile))
        assertEquals(DashboardActivity::class.java.name, navigate(settings, R.id.nav_home)?.component?.className)
    }
}
