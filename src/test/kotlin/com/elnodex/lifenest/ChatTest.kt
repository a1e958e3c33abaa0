/*
 * Tests both chat screens under Robolectric: the agent chat opened from its dashboard card and the
 * streamed AI chat opened from the bottom navigation. The send helper types, clicks, checks that
 * the input cleared and the typing row appeared, then waits until the reply takes that row's
 * place. Replies are expected to name the model, quote the last user text and count the messages
 * in the request, which makes the sent history visible. checkCopyListenAndShutdown then drives the
 * last row's copy and listen buttons and ends the screen.
 */
package com.elnodex.lifenest

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import android.text.Spanned
import android.text.style.StyleSpan
import android.speech.tts.TextToSpeech
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** The agent chat (ChatActivity) and the streamed AI chat (AiChatActivity). */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @Before
    fun startStub() = ensureApiStub()

    private fun Activity.chat() = findViewById<RecyclerView>(R.id.chat_recycler_view)

    /** Sends [text] and, unless it is blank, waits for the reply that ends the conversation. */
    private fun Activity.send(text: String): List<String> {
        // before counts the rows shown before sending, so after a send the count rises by two: the
        // user message and the reply that takes the typing row's place.
        val before = chat().texts().size
        findViewById<EditText>(R.id.message_input).setText(text)
        findViewById<View>(R.id.send_button).performClick()
        // Blank input sends nothing, so there is no typing row to check and no reply to wait for.
        if (text.isBlank()) return chat().texts()
        assertEquals("", findViewById<EditText>(R.id.message_input).text.toString())
        assertEquals(getString(R.string.agent_typing), chat().texts().last())
        // The size alone would also match the user message plus the typing row, so the wait also
        // needs the reply's closing text.
        awaitUi { chat().texts().size == before + 2 && chat().texts().last().endsWith(" in the request).") }
        return chat().texts()
    }

    /** Copy and Listen on the last AI message, then the text-to-speech shut down with the screen. */
    private fun checkCopyListenAndShutdown(activity: Activity, close: () -> Unit) {
        val reply = activity.chat().texts().last()
        // The last row is the reply, since no typing row is left once send returns.
        val row = activity.chat().row(activity.chat().adapter!!.itemCount - 1)
        row.findViewById<View>(R.id.copy_button).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(reply, clipboard.primaryClip?.getItemAt(0)?.text.toString())
        assertEquals(activity.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast())
        row.findViewById<View>(R.id.listen_button).performClick()
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals(reply, speech.lastSpokenText)
        close()
        // close must destroy the screen, because its onDestroy shuts the engine down.
        assertTrue(speech.isShutdown)
    }

    @Test
    fun agentChatKeepsTheConversationAndClears() {
        // commit writes synchronously, so the name is stored before the dashboard opens the chat.
        RuntimeEnvironment.getApplication().getSharedPreferences("LifenestPrefs", Context.MODE_PRIVATE)
            .edit().putString("AGENT_NAME", "Max").commit()
        val controller = openFrom(dashboard(), R.id.ai_agent_card, ChatActivity::class.java)
        val activity = controller.get()
        val welcome = activity.getString(R.string.chat_welcome, "Max")
        assertEquals("Chat with Max", activity.findViewById<android.widget.TextView>(R.id.chat_title_text).text.toString())
        // A blank send leaves only the welcome.
        assertEquals(listOf(welcome), activity.send("   "))

        val first = activity.send("Hi").last()
        assertTrue(first, first.startsWith("Following \"You are Max, the user's personal AI agent."))
        // 3 messages: system, welcome and Hi.
        assertTrue(first.endsWith("deepseek-chat answers \"Hi\" (3 messages in the request)."))
        val conversation = activity.send("How are you?")
        assertEquals(listOf(welcome, "Hi", first, "How are you?"), conversation.dropLast(1))
        // 5 messages: system, welcome, Hi, the first reply and the new question.
        assertTrue(conversation.last().endsWith("answers \"How are you?\" (5 messages in the request)."))

        checkCopyListenAndShutdown(activity) {
            // clickMenuItem returns what onOptionsItemSelected returned, which is true for the
            // clear item.
            assertTrue(shadowOf(activity).clickMenuItem(R.id.action_clear_chat))
            assertEquals(listOf(welcome), activity.chat().texts())
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun aiChatStreamsRepliesFromEachModelAndTakesSpeech() {
        val home = dashboard()
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_chat
        // The dashboard's navigation started the AI chat; building from that intent opens it as
        // the user would.
        val controller = Robolectric.buildActivity(AiChatActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        val activity = controller.get()
        val welcome = activity.getString(R.string.ai_chat_welcome)
        // Pro 1 is checked from the start, so the first reply names deepseek-chat.
        assertTrue(activity.findViewById<MaterialButton>(R.id.button_pro1).isChecked)
        assertEquals(R.id.nav_chat, activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
        assertEquals(listOf(welcome), activity.send(" "))

        // 2 messages: welcome and Hello, with no system message on this screen.
        assertEquals("deepseek-chat answers \"Hello\" (2 messages in the request).", activity.send("Hello").last())
        activity.findViewById<View>(R.id.button_pro2).performClick()
        assertTrue(activity.findViewById<MaterialButton>(R.id.button_pro2).isChecked)
        // 4 messages: welcome, Hello, the first reply and Xin chao, now sent to the other model.
        assertEquals("qwen-plus answers \"Xin chao\" (4 messages in the request).", activity.send("Xin chao").last())

        activity.findViewById<View>(R.id.mic_button).performClick()
        val recognize = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.intent.action)
        assertEquals(activity.getString(R.string.say_something), recognize.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT))
        // Feeds a recognizer result back, in the form the speech launcher's callback reads.
        shadowOf(activity).receiveResult(recognize.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("what is the weather")))
        assertEquals("what is the weather", activity.findViewById<EditText>(R.id.message_input).text.toString())

        // checkActivities(true) makes a start with no matching activity throw, so the mic button
        // ends in the not-supported toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        activity.findViewById<View>(R.id.mic_button).performClick()
        assertEquals(activity.getString(R.string.speech_not_supported), ShadowToast.getTextOfLatestToast())
        checkCopyListenAndShutdown(activity) { controller.pause().stop().destroy() }
    }

    @Test
    fun networkFailureDropsTheTypingRowAndSaysWhy() = withNetworkDown {
        val agent = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("AGENT_NAME", "Max")).setup().get()
        val ai = Robolectric.buildActivity(AiChatActivity::class.java).setup().get()
        for (activity in listOf(agent, ai)) {
            activity.findViewById<EditText>(R.id.message_input).setText("Hi")
            activity.findViewById<View>(R.id.send_button).performClick()
            // Two rows mean the welcome and the user message: the typing row is gone and no reply
            // was added.
            awaitUi { activity.chat().texts().size == 2 }
            assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun aiRowsShowHeadingsBoldAndListItems() {
        val list = RecyclerView(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Lifenest))
        list.layoutManager = LinearLayoutManager(list.context)
        // The adapter turns a ## heading and **bold** into bold spans and a "- " item into a
        // bullet, dropping the marks.
        list.adapter = AiChatAdapter(listOf(AiChatMessage("## Tips\nUse:\n- salt\n**hot** soup", false)), {}, {})
        val text = list.row(0).findViewById<android.widget.TextView>(R.id.ai_message_text).text as Spanned
        assertEquals("Tips\nUse:\n• salt\nhot soup", text.toString())
        val bold = text.getSpans(0, text.length, StyleSpan::class.java).map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() }
        // Only the heading and the bold word carry StyleSpans, in text order.
        assertEquals(listOf("Tips", "hot"), bold)
    }
}
