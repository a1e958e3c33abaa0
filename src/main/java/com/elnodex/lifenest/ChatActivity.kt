/*
 * Runs a chat with a named agent whose reply arrives in one piece rather than as a stream. The
 * name comes from the AGENT_NAME extra in onCreate and fills the title, the welcome, the system
 * message and the clip label. sendMessage adds the user message through addMessage, shows the
 * typing row and posts the system message plus the whole messages list. onResponse parses the
 * complete JSON reply and adds it on the main thread. The clear menu item resets the list to the
 * welcome, so later requests start from that alone.
 */
package com.elnodex.lifenest

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Chat with the agent that the user created. Its name comes as the AGENT_NAME extra, and every
 * request carries a system message that has the model speak as that agent, then the conversation.
 */
class ChatActivity : AppCompatActivity() {

    private lateinit var chatRecyclerView: RecyclerView
    private lateinit var messageInput: EditText
    private lateinit var sendButton: ImageButton

    /**
     * Shared with the adapter and sent in order as the history; the system message is never stored
     * here.
     */
    private val messages = mutableListOf<AiChatMessage>()
    private lateinit var adapter: AiChatAdapter
    /**
     * Set in onCreate before any request, clear or copy reads it.
     */
    private lateinit var agentName: String
    private var textToSpeech: TextToSpeech? = null

    private lateinit var client: OkHttpClient
    private val gson = Gson()
    private val TAG = "ChatActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        // The reply comes in one piece, so a model that needs more than 60 seconds before sending
        // any of it ends in onFailure.
        client = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The agent's name is shown in chat_title_text instead of the toolbar's own title.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A missing extra falls back to the ai_agent string, so agentName is never null.
        agentName = intent.getStringExtra("AGENT_NAME") ?: getString(R.string.ai_agent)
        // chat_title takes the name, e.g. "Chat with Max" in ChatTest.
        findViewById<TextView>(R.id.chat_title_text).text = getString(R.string.chat_title, agentName)

        chatRecyclerView = findViewById(R.id.chat_recycler_view)
        messageInput = findViewById(R.id.message_input)
        sendButton = findViewById(R.id.send_button)

        adapter = AiChatAdapter(messages, ::copyToClipboard, ::speak)
        chatRecyclerView.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        chatRecyclerView.adapter = adapter
        // The welcome becomes the first history entry, sent with the assistant role.
        messages.add(AiChatMessage(getString(R.string.chat_welcome, agentName), false))

        textToSpeech = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) textToSpeech?.language = Locale.getDefault()
        }

        sendButton.setOnClickListener {
            // Blank or whitespace-only input sends nothing.
            val text = messageInput.text.toString().trim()
            if (text.isNotEmpty()) {
                sendMessage(text)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.chat_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow acts as back.
                onBackPressedDispatcher.onBackPressed()
                return true
            }
            R.id.action_clear_chat -> {
                // The conversation starts again from the agent's welcome.
                messages.clear()
                messages.add(AiChatMessage(getString(R.string.chat_welcome, agentName), false))
                // The whole list was replaced, so one full refresh takes the place of per-item
                // notifies.
                adapter.notifyDataSetChanged()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        super.onDestroy()
    }

    /**
     * Every append after onCreate goes through here, so a notify and a scroll always follow the
     * add.
     */
    private fun addMessage(message: AiChatMessage) {
        messages.add(message)
        adapter.notifyItemInserted(messages.size - 1)
        chatRecyclerView.scrollToPosition(adapter.itemCount - 1)
    }

    private fun sendMessage(text: String) {
        addMessage(AiChatMessage(text, true))
        messageInput.text.clear()
        adapter.showTypingIndicator(true)
        // The scroll is taken after the typing row shows, so it lands on that row.
        chatRecyclerView.scrollToPosition(adapter.itemCount - 1)

        val apiUrl = "https://api.deepseek.com/v1/chat/completions"
        val apiKey = "YOUR_API_KEY"
        val modelName = "deepseek-chat"

        // The system message comes first, then the whole conversation so far, welcome included.
        val systemMessage = ApiMessage(
            role = "system",
            content = "You are $agentName, the user's personal AI agent. Always answer as $agentName, in a friendly and helpful way."
        )
        // E.g. on the second question the list is welcome, Hi, reply and How are you?, 4 entries,
        // which makes 5 with the system message.
        val history = messages.map { ApiMessage(if (it.isUser) "user" else "assistant", it.text) }
        // The system message is added for each request and never stored, so it never shows as a
        // row and clearing the chat keeps it.
        val apiRequest = ApiRequest(model = modelName, messages = listOf(systemMessage) + history)
        val requestBody = gson.toJson(apiRequest).toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url(apiUrl)
            .addHeader("Authorization", "Bearer $apiKey")
            .post(requestBody)
            .build()

        // OkHttp runs these callbacks off the main thread, so every view change goes through
        // runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            // No message is added, so the user's text stays without a reply.
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "OkHttp failed", e)
                runOnUiThread {
                    adapter.showTypingIndicator(false)
                    Toast.makeText(this@ChatActivity, getString(R.string.network_error), Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // string() reads the whole body and closes it; it runs before the success check,
                // so the body is consumed on both paths.
                val responseBody = response.body?.string()
                if (response.isSuccessful && responseBody != null) {
                    try {
                        val apiResponse = gson.fromJson(responseBody, ApiResponse::class.java)
                        // A missing choice or content gives an empty string, which is still added
                        // as an AI message.
                        val reply = apiResponse.choices.firstOrNull()?.message?.content ?: ""
                        runOnUiThread {
                            adapter.showTypingIndicator(false)
                            // trim removes whitespace and newlines around the reply before it is
                            // shown and later sent again as history.
                            addMessage(AiChatMessage(reply.trim(), false))
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to parse response", e)
                        runOnUiThread {
                            adapter.showTypingIndicator(false)
                            Toast.makeText(this@ChatActivity, getString(R.string.error_parsing_response), Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    // Non-2xx codes land here, and the toast shows the raw code, e.g. "API Error:
                    // 401".
                    Log.e(TAG, "API Error: Code=${response.code}")
                    runOnUiThread {
                        adapter.showTypingIndicator(false)
                        Toast.makeText(this@ChatActivity, "API Error: ${response.code}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    private fun copyToClipboard(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Unlike the AI chat, the clip label here is the agent's name.
        clipboard.setPrimaryClip(ClipData.newPlainText(agentName, text))
        Toast.makeText(this, getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show()
    }

    private fun speak(text: String) {
        // QUEUE_FLUSH cuts off whatever is still being spoken.
        textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "chat_message")
    }
}
