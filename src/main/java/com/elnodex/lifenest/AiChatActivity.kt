/*
 * Runs a chat screen that posts the whole conversation as one streaming request and grows the
 * reply as its pieces arrive. The messages list is shared with AiChatAdapter and is also the
 * request history, so each change to it is followed by a notify call. sendMessage builds the
 * request on the main thread. OkHttp then calls back on its own thread, where readStream parses
 * each event and passes each piece to the main thread. showError hides the typing row and shows a
 * toast for every failure. The adapter's copy and listen actions come back through copyToClipboard
 * and speak.
 */
package com.elnodex.lifenest

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.util.Log
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButtonToggleGroup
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
 * The AI chat screen. Pro 1 talks to DeepSeek and Pro 2 Express to Qwen; replies are streamed
 * as server-sent events and grow in one AI message as their pieces arrive.
 */
class AiChatActivity : BaseActivity() {

    private lateinit var modelToggleGroup: MaterialButtonToggleGroup
    private lateinit var chatRecyclerView: RecyclerView
    private lateinit var messageInput: EditText
    private lateinit var sendButton: ImageButton
    private lateinit var micButton: ImageButton

    /**
     * Shared with the adapter, so each add needs a matching notify call; it is also sent whole as
     * the request history.
     */
    private val messages = mutableListOf<AiChatMessage>()
    private lateinit var adapter: AiChatAdapter
    /**
     * Null until onCreate assigns it; while it is null, speak does nothing through the safe call.
     */
    private var textToSpeech: TextToSpeech? = null

    private lateinit var client: OkHttpClient
    private val gson = Gson()
    private val TAG = "AiChatActivity"

    // Puts the first recognised phrase into the input, where the user can edit it before sending.
    private val speechLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // A cancelled recognizer or an empty result list leaves the input untouched.
        if (result.resultCode == RESULT_OK && spoken != null) {
            messageInput.setText(spoken)
            // Puts the cursor after the spoken text, e.g. at 19 for "what is the weather".
            messageInput.setSelection(spoken.length)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_chat)

        // A streamed reply keeps the response open, so the read timeout applies between pieces.
        client = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        modelToggleGroup = findViewById(R.id.model_toggle_group)
        chatRecyclerView = findViewById(R.id.chat_recycler_view)
        messageInput = findViewById(R.id.message_input)
        sendButton = findViewById(R.id.send_button)
        micButton = findViewById(R.id.mic_button)

        adapter = AiChatAdapter(messages, ::copyToClipboard, ::speak)
        // stackFromEnd keeps a short conversation at the bottom, next to the input.
        chatRecyclerView.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        chatRecyclerView.adapter = adapter
        // Added before any send, so every request history starts with this welcome, sent with the
        // assistant role.
        messages.add(AiChatMessage(getString(R.string.ai_chat_welcome), false))

        // The init callback reaches the engine through the field, and the language is set only
        // when initialisation succeeds.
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
        micButton.setOnClickListener { startSpeechRecognition() }

        setupBottomNavigation(R.id.bottom_navigation, R.id.nav_chat)
    }

    override fun onDestroy() {
        // stop comes before shutdown so that a message still being read is cut off before the
        // engine is released.
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        super.onDestroy()
    }

    private fun startSpeechRecognition() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
            putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.say_something))
        }
        try {
            // With no speech recognizer installed, launch throws ActivityNotFoundException, which
            // turns into the toast below.
            speechLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show()
        }
    }

    private fun sendMessage(text: String) {
        messages.add(AiChatMessage(text, true))
        // The new message is the last one, e.g. index 1 after the welcome alone.
        adapter.notifyItemInserted(messages.size - 1)
        messageInput.text.clear()
        adapter.showTypingIndicator(true)
        // itemCount is read after the typing row is shown, so the scroll lands on that row rather
        // than on the user message.
        chatRecyclerView.scrollToPosition(adapter.itemCount - 1)

        // Pro 1 is DeepSeek; Pro 2 Express is Qwen on DashScope.
        val (apiUrl, modelName) = if (modelToggleGroup.checkedButtonId == R.id.button_pro2) {
            "https://dashscope-intl.aliyuncs.com/compatible-mode/v1/chat/completions" to "qwen-plus"
        } else {
            "https://api.deepseek.com/v1/chat/completions" to "deepseek-chat"
        }
        val apiKey = "YOUR_API_KEY"

        // Every message in the list goes out, welcome included; after one exchange and a new
        // question, that is welcome, question, reply and question, 4 messages.
        val history = messages.map { ApiMessage(if (it.isUser) "user" else "assistant", it.text) }
        // stream = true asks for server-sent events, which readStream parses line by line.
        val apiRequest = ApiRequest(model = modelName, messages = history, stream = true)
        val requestBody = gson.toJson(apiRequest).toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url(apiUrl)
            .addHeader("Authorization", "Bearer $apiKey")
            .post(requestBody)
            .build()

        // enqueue returns at once; the callbacks run on OkHttp's thread and reach views only
        // through showError and runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "OkHttp failed", e)
                // Nothing is added to messages, so the user's text stays without a reply.
                showError(getString(R.string.network_error))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, the early return included.
                response.use {
                    if (!response.isSuccessful) {
                        Log.e(TAG, "API Error: Code=${response.code}")
                        showError("API Error: ${response.code}")
                        return
                    }
                    try {
                        // IOException is caught first so that a broken connection reads as a
                        // network error; any other exception, such as a Gson parse error, gets the
                        // parsing message. Pieces already shown stay in the reply.
                        readStream(response)
                    } catch (e: IOException) {
                        Log.e(TAG, "Stream broke off", e)
                        showError(getString(R.string.network_error))
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to parse stream", e)
                        showError(getString(R.string.error_parsing_response))
                    }
                }
            }
        })
    }

    /**
     * Reads "data: " lines up to "data: [DONE]". The first piece of content replaces the typing
     * row with a new AI message; later pieces are appended to it. Runs on OkHttp's thread.
     */
    private fun readStream(response: Response) {
        val source = response.body?.source() ?: return
        var aiMessage: AiChatMessage? = null
        while (true) {
            // readUtf8Line returns null at the end of the stream, which ends the loop just as
            // [DONE] does.
            val line = source.readUtf8Line() ?: break
            // Blank separator lines and any other event fields are skipped.
            if (!line.startsWith("data: ")) continue
            val data = line.removePrefix("data: ").trim()
            if (data == "[DONE]") break
            // Events without a first choice or without delta content add nothing and are skipped.
            val piece = gson.fromJson(data, ApiResponseStream::class.java).choices.firstOrNull()?.delta?.content ?: continue
            // Only the main thread touches aiMessage, in the order the pieces arrived.
            runOnUiThread {
                // The first piece creates the reply, removes the typing row and appends the
                // message; later pieces find aiMessage already set. Runnables posted from this one
                // thread run in order, so the pieces "Hel" and "lo" make "Hello".
                val message = aiMessage ?: AiChatMessage("", false).also {
                    aiMessage = it
                    adapter.showTypingIndicator(false)
                    messages.add(it)
                    adapter.notifyItemInserted(messages.size - 1)
                }
                message.text += piece
                // === finds this exact object, even if another message has the same content.
                adapter.notifyItemChanged(messages.indexOfFirst { it === message })
                chatRecyclerView.scrollToPosition(adapter.itemCount - 1)
            }
        }
        // A stream that ends without content must not leave the typing row behind.
        runOnUiThread { adapter.showTypingIndicator(false) }
    }

    private fun showError(text: String) {
        runOnUiThread {
            // The failure may come before any piece, while the typing row is still showing.
            adapter.showTypingIndicator(false)
            Toast.makeText(this, text, Toast.LENGTH_LONG).show()
        }
    }

    private fun copyToClipboard(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is the ai_chat string; only the text is pasted.
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.ai_chat), text))
        Toast.makeText(this, getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show()
    }

    private fun speak(text: String) {
        // QUEUE_FLUSH drops anything still being spoken, so only the tapped message plays.
        textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ai_chat_message")
    }
}
