/*
 * Turns a short user idea into a detailed AI prompt by sending a chat-completion request over HTTP
 * and showing the reply. The form collects an idea, a type chip and, for image or video types, a
 * style chip. generatePrompt validates these, stores them in the last* fields and calls
 * getGeneratedPromptFromAi, which the regenerate button also calls with those stored values. The
 * screen swaps between form, loading overlay and result views: the overlay shows while the OkHttp
 * call runs off the main thread, and every callback path switches views back through
 * runOnUiThread.
 */
package com.elnodex.lifenest

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Extends BaseActivity, which supplies the setupBottomNavigation call made at the end of onCreate.
 */
class PromptGeneratorActivity : BaseActivity() {

    // UI Components
    private lateinit var formView: View
    private lateinit var resultView: View
    /**
     * Visible only while a request is in flight; the form and result views are both hidden during
     * that time.
     */
    private lateinit var loadingView: FrameLayout

    // Form Elements
    private lateinit var ideaInput: EditText
    private lateinit var typeChipGroup: ChipGroup
    private lateinit var styleSection: LinearLayout
    private lateinit var styleChipGroup: ChipGroup
    private lateinit var generatePromptButton: Button

    // Result Elements
    private lateinit var generatedPromptText: TextView
    private lateinit var regenerateButton: Button
    private lateinit var copyButton: Button

    // API Communication
    private lateinit var client: OkHttpClient
    /**
     * One Gson instance serializes every ApiRequest and parses every ApiResponse.
     */
    private val gson = Gson()
    private val TAG = "PromptGeneratorActivity"

    // Store last generation parameters for regeneration
    private var lastUserIdea = ""
    /**
     * Stays empty until the first valid generatePrompt call, and regenerate does nothing while
     * lastUserIdea is empty.
     */
    private var lastPromptType = ""
    /**
     * Holds "N/A" when the chosen type keeps the style section hidden.
     */
    private var lastPromptStyle = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prompt_generator)

        // OkHttp client with longer timeouts
        client = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.prompt_generator_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The views must be bound first, because setupListeners dereferences these lateinit
        // fields.
        findViews()
        setupListeners()
        setupBottomNavigation(R.id.bottom_navigation)
    }

    private fun findViews() {
        formView = findViewById(R.id.form_view)
        resultView = findViewById(R.id.result_view)
        loadingView = findViewById(R.id.loading_view)
        ideaInput = findViewById(R.id.idea_input)
        typeChipGroup = findViewById(R.id.type_chip_group)
        styleSection = findViewById(R.id.style_section)
        styleChipGroup = findViewById(R.id.style_chip_group)
        generatePromptButton = findViewById(R.id.generate_prompt_button)
        generatedPromptText = findViewById(R.id.generated_prompt_text)
        regenerateButton = findViewById(R.id.regenerate_button)
        copyButton = findViewById(R.id.copy_button)
    }

    private fun setupListeners() {
        // The listener for showing/hiding the style section
        typeChipGroup.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.chip_image || checkedId == R.id.chip_video) {
                // Shown only for the image and video chips. Any other chip, or a cleared selection
                // (NO_ID), hides it, and generatePrompt later uses this visibility to decide
                // whether a style is required.
                styleSection.visibility = View.VISIBLE
            } else {
                styleSection.visibility = View.GONE
            }
        }

        generatePromptButton.setOnClickListener { generatePrompt() }

        regenerateButton.setOnClickListener {
            if (lastUserIdea.isNotEmpty()) {
                // Replays the stored parameters without re-reading the form, so edits made since
                // the last generation are sent only after Generate is pressed again.
                getGeneratedPromptFromAi(lastUserIdea, lastPromptType, lastPromptStyle)
            }
        }

        copyButton.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val label = getString(R.string.generated_prompt_heading)
            // Copies whatever the result text view currently shows, including the fallback text
            // when no choice came back.
            val clip = ClipData.newPlainText(label, generatedPromptText.text)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, getString(R.string.prompt_copied), Toast.LENGTH_SHORT).show()
        }
    }

    private fun generatePrompt() {
        val idea = ideaInput.text.toString().trim()
        val selectedTypeChipId = typeChipGroup.checkedChipId
        // Read even when styles are hidden; it is used only if the style section is visible.
        val selectedStyleChipId = styleChipGroup.checkedChipId

        // Basic validation
        if (idea.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_idea_empty), Toast.LENGTH_SHORT).show()
            return
        }
        if (selectedTypeChipId == View.NO_ID) {
            Toast.makeText(this, getString(R.string.error_type_empty), Toast.LENGTH_SHORT).show()
            return
        }

        // Sends the chip's displayed text, not its id, as the prompt type.
        val promptType = findViewById<Chip>(selectedTypeChipId).text.toString()
        // For example, idea "a cat" with a type chip that hides the style section produces the
        // parameters ("a cat", <chip text>, "N/A").
        var promptStyle = "N/A" // Default for text prompts

        // Check if the style section is visible
        if (styleSection.visibility == View.VISIBLE) {
            // A style is mandatory only while the section is visible, as set by the type chip
            // listener.
            if (selectedStyleChipId == View.NO_ID) {
                Toast.makeText(this, getString(R.string.error_style_empty), Toast.LENGTH_SHORT).show()
                return
            }
            promptStyle = findViewById<Chip>(selectedStyleChipId).text.toString()
        }

        // Store parameters for regeneration
        lastUserIdea = idea
        lastPromptType = promptType
        lastPromptStyle = promptStyle

        // Call the next function to communicate with the API
        getGeneratedPromptFromAi(idea, promptType, promptStyle)
    }

    // Handle the toolbar "Up" button
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Routes Up through the back dispatcher, so it behaves like the system Back action.
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun getGeneratedPromptFromAi(
        idea: String,
        type: String,
        style: String
    ) {
        // --- UI Transition ---
        loadingView.visibility = View.VISIBLE
        // Both content views are hidden here, and each callback branch restores exactly one of
        // them.
        formView.visibility = View.GONE
        resultView.visibility = View.GONE

        // --- Build the request ---
        val languageInstruction = if (Locale.getDefault().language == "vi") {
            "Provide the response in Vietnamese."
        } else {
            "Provide the response in English."
        }

        // trimIndent strips the common leading whitespace so the raw string's indentation is not
        // sent. The idea, type and style are interpolated inside quotes as-is.
        val prompt = """
        You are a world-class AI prompt engineer. Your task is to expand a user's basic idea into a detailed, professional, and effective prompt.
        User's basic idea: "$idea"
        Desired prompt type: "$type"
        Desired style: "$style"
        
        Based on this, generate one detailed and comprehensive prompt.
        - For an 'Image' or 'Video' prompt, include details about subject, setting, composition, lighting, style, and specific keywords for AI image generators like Midjourney or DALL-E.
        - For a 'Text' prompt, create a clear and concise instruction for a language model like GPT, including context, desired format, and constraints.
        
        Provide only the final, ready-to-use prompt as the response, with no extra explanations or headings.
        $languageInstruction
        """.trimIndent()

        val apiUrl = "https://api.deepseek.com/v1/chat/completions"
        val apiKey =  "YOUR_API_KEY"
        val modelName = "deepseek-chat"

        val apiRequest = ApiRequest(
            model = modelName,
            messages = listOf(ApiMessage("user", prompt))
        )
        // The ApiRequest carries the model name and a single user-role message holding the built
        // prompt.
        val jsonPayload = gson.toJson(apiRequest)
        val requestBody = jsonPayload.toRequestBody("application/json".toMediaType())
        // The key goes in the Authorization header as a Bearer token on a JSON POST.
        val request = Request.Builder()
            .url(apiUrl)
            .addHeader("Authorization", "Bearer $apiKey")
            .post(requestBody)
            .build()

        // --- Execute the request asynchronously ---
        client.newCall(request).enqueue(object : Callback {
            // OkHttp calls this on a worker thread when the connection fails or hits the 60-second
            // connect or read timeout, so view changes are posted with runOnUiThread.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    loadingView.visibility = View.GONE
                    formView.visibility = View.VISIBLE // Go back to the form
                    Toast.makeText(this@PromptGeneratorActivity, getString(R.string.network_error), Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body can be consumed only once, so it is read a single time before the
                // success check and both branches use that value.
                val responseBody = response.body?.string()
                if (response.isSuccessful && responseBody != null) {
                    try {
                        val apiResponse = gson.fromJson(responseBody, ApiResponse::class.java)
                        // Takes the first choice's message content. An empty choices list, a null
                        // message or null content yields the fallback text instead.
                        val generatedPrompt = apiResponse.choices.firstOrNull()?.message?.content ?: "No prompt generated."

                        runOnUiThread {
                            // Update the UI with the result
                            generatedPromptText.text = generatedPrompt.trim()
                            // Show the result view
                            loadingView.visibility = View.GONE
                            resultView.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            loadingView.visibility = View.GONE
                            formView.visibility = View.VISIBLE
                            Toast.makeText(this@PromptGeneratorActivity, getString(R.string.error_parsing_response), Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    // Unsuccessful response or missing body
                    runOnUiThread {
                        // Covers a non-2xx status or a null body: the user goes back to the form
                        // with a generic AI error toast.
                        loadingView.visibility = View.GONE
                        formView.visibility = View.VISIBLE
                        Toast.makeText(this@PromptGeneratorActivity, getString(R.string.ai_response_error), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }
}
