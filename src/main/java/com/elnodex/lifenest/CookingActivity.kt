/*
 * Turns a dish name typed by the user into a recipe by posting a prompt to a chat-completions
 * endpoint, splitting the reply into ingredients, instructions and tips, and showing them as HTML.
 * onCreate must run first because it assigns the lateinit views and the HTTP client that
 * getRecipeFromAi uses. The chat, loading and recipe panels share one visibility state: a request
 * hides chat and recipe, shows loading and disables the send button. Every callback branch then
 * hides loading, re-enables the button and shows either the recipe or the chat again. The
 * callbacks run off the main thread, so each view change goes through runOnUiThread.
 */
package com.elnodex.lifenest

import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class CookingActivity : BaseActivity() {

    private lateinit var messageInput: EditText
    private lateinit var sendButton: ImageButton

    // Views pour afficher les détails de la recette
    private lateinit var ingredientsText: TextView
    private lateinit var instructionsText: TextView
    private lateinit var tipsText: TextView
    private lateinit var chatView: LinearLayout
    private lateinit var recipeView: NestedScrollView
    private lateinit var loadingView: FrameLayout // Écran de chargement

    private val gson = Gson()
    private val TAG = "CookingActivity"
    /**
     * Built in onCreate with 30-second connect, read and write timeouts. A request that exceeds
     * one of them ends in onFailure instead of onResponse.
     */
    private lateinit var client: OkHttpClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cooking)

        // Configuration du client OkHttp avec des timeouts
        client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        // Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Initialisation des vues
        messageInput = findViewById(R.id.message_input)
        sendButton = findViewById(R.id.send_button)
        chatView = findViewById(R.id.chat_view)
        recipeView = findViewById(R.id.recipe_view)
        ingredientsText = findViewById(R.id.ingredients_text)
        instructionsText = findViewById(R.id.instructions_text)
        tipsText = findViewById(R.id.tips_text)
        loadingView = findViewById(R.id.loading_view) // Initialisation de l'écran de chargement


        // Input that is empty or only whitespace is ignored, so no request is sent and the screen
        // does not change.
        sendButton.setOnClickListener {
            val userQuery = messageInput.text.toString().trim()
            if (userQuery.isNotEmpty()) {
                getRecipeFromAi(userQuery)
            }
        }

        // SETUP BOTTOM NAVIGATION
        setupBottomNavigation(R.id.bottom_navigation)
    }


    /**
     * The toolbar's up arrow goes through the back dispatcher, so it behaves the same as the
     * system back action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressedDispatcher.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }


    // Transforme chaque ligne non vide en puce HTML, en retirant les marqueurs de liste "-" ou "*"
    private fun formatRecipeSection(text: String): String {
        // Example: "- Eggs\n\n* Salt" becomes "&#8226; Eggs<br>&#8226; Salt<br>". Blank lines are
        // dropped. Only one leading "-" and then one "*" are removed.
        val lines = text.trim().split('\n')
        return lines.mapNotNull { line ->
            val trimmedLine = line.trim().removePrefix("-").removePrefix("*").trim()
            if (trimmedLine.isNotEmpty()) "&#8226; $trimmedLine<br>" else null
        }.joinToString("")
    }

    private fun getRecipeFromAi(dishName: String) {
        // UI : Cacher la recette, afficher la vue de chargement
        sendButton.isEnabled = false
        loadingView.visibility = View.VISIBLE
        chatView.visibility = View.GONE
        recipeView.visibility = View.GONE
        messageInput.text.clear()

        // Only the language code "vi" gets a Vietnamese answer, and every other locale gets
        // English. The header patterns below accept the Vietnamese headings as well as the English
        // ones, so either answer can be split.
        val locale = java.util.Locale.getDefault().language
        val languageInstruction = if (locale == "vi") "Provide the response in Vietnamese." else "Provide the response in English."
        // The headings requested here are the ones the parser splits on. If the reply lacks an
        // ingredients heading, parsing throws and the user sees the error toast.
        val prompt = """
            You are a helpful cooking assistant.
            Generate a recipe for "$dishName".
            Please provide the response in a structured format with clear headings for "Ingredients:", "Instructions:", and "Chef's Tips:".
            Use markdown lists with hyphens (-) for ingredients and tips. Use numbered lists for instructions.
            $languageInstruction
            """.trimIndent()

        // --- Configuration de la requête pour l'API Qwen ---
        val apiUrl = "https://dashscope-intl.aliyuncs.com/compatible-mode/v1/chat/completions"
        val apiKey = "YOUR_API_KEY"
        val model = "qwen-plus"

        val apiRequest = ApiRequest(
            model = model,
            messages = listOf(ApiMessage(role = "user", content = prompt))
        )
        // Gson serialises the body from ApiRequest, so the JSON field names follow that class's
        // property names.
        val requestJson = gson.toJson(apiRequest)
        val requestBody = requestJson.toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url(apiUrl)
            .addHeader("Authorization", "Bearer $apiKey")
            .post(requestBody)
            .build()

        // enqueue returns at once. The callbacks below run later on an OkHttp thread, not on the
        // UI thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "OkHttp failed", e)
                runOnUiThread {
                    // En cas d'échec, on cache le chargement et on ré-affiche le chat
                    loadingView.visibility = View.GONE
                    chatView.visibility = View.VISIBLE
                    sendButton.isEnabled = true
                    Toast.makeText(this@CookingActivity, "Network Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // string() consumes the body, so it is read once here and reused below.
                val responseBody = response.body?.string()
                if (response.isSuccessful && responseBody != null) {
                    try {
                        val apiResponse = gson.fromJson(responseBody, ApiResponse::class.java)
                        // With no choices or a null content, the text is empty. The ingredients
                        // split then yields a single part and the exception below is thrown.
                        var recipeText = apiResponse.choices.firstOrNull()?.message?.content ?: ""

                        // --- Parsing de la recette ---
                        recipeText = recipeText.replace("(\\*\\*|####|###|##)".toRegex(), "")
                        // CASE_INSENSITIVE without UNICODE_CASE folds case only for ASCII letters,
                        // so the Vietnamese headings must keep the exact case of their accented
                        // letters.
                        val ingredientsHeader = Pattern.compile("(Ingredients|Nguyên liệu):", Pattern.CASE_INSENSITIVE)
                        val instructionsHeader = Pattern.compile("(Instructions|Hướng dẫn):", Pattern.CASE_INSENSITIVE)
                        val tipsHeader = Pattern.compile("(Chef's Tips|Mẹo của đầu bếp):", Pattern.CASE_INSENSITIVE)
                        // Example: "Intro Ingredients: - a\nInstructions: 1. x\nChef's Tips: - t"
                        // gives ["Intro ", " - a\nInstructions: ..."]. Pattern.split drops
                        // trailing empty strings, so a reply that ends right after the ingredients
                        // heading also yields one part.
                        var parts = ingredientsHeader.split(recipeText)
                        if (parts.size <= 1) throw Exception("Could not parse recipe format from AI response.")
                        // Text after a repeated ingredients header lands in parts[2] and is dropped.
                        val mainContent = parts[1]
                        // Continuing the example: [" - a\n", " 1. x\nChef's Tips: - t"]. With no
                        // instructions heading, all the remaining text is treated as ingredients,
                        // and instructions and tips are left empty.
                        parts = instructionsHeader.split(mainContent)
                        val rawIngredients = if (parts.isNotEmpty()) parts[0] else ""
                        val restOfRecipe = if (1 < parts.size) parts[1] else ""
                        // Continuing the example: [" 1. x\n", " - t"]. With no tips heading, all
                        // of restOfRecipe becomes the instructions and the tips are empty.
                        val tipsParts = tipsHeader.split(restOfRecipe)
                        val rawInstructions = if (tipsParts.isNotEmpty()) tipsParts[0] else ""
                        val rawTips = if (1 < tipsParts.size) tipsParts[1] else ""

                        val formattedIngredients = formatRecipeSection(rawIngredients)
                        // The instructions keep their own numbering. Only the newlines become
                        // <br>, with no bullets added.
                        val formattedInstructions = rawInstructions.trim().replace("\n", "<br>")
                        val formattedTips = formatRecipeSection(rawTips)

                        // Mettre à jour l'UI avec la vraie recette
                        runOnUiThread {
                            ingredientsText.text = Html.fromHtml(formattedIngredients, Html.FROM_HTML_MODE_COMPACT)
                            instructionsText.text = Html.fromHtml(formattedInstructions, Html.FROM_HTML_MODE_COMPACT)
                            tipsText.text = Html.fromHtml(formattedTips, Html.FROM_HTML_MODE_COMPACT)

                            // On cache le chargement et on affiche la recette
                            loadingView.visibility = View.GONE
                            recipeView.visibility = View.VISIBLE
                            sendButton.isEnabled = true
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to parse JSON or recipe format", e)
                        runOnUiThread {
                            loadingView.visibility = View.GONE
                            chatView.visibility = View.VISIBLE
                            sendButton.isEnabled = true
                            Toast.makeText(this@CookingActivity, "Could not understand the AI's response.", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    // Reached for a non-2xx status or a missing body. Even a successful status
                    // with no body shows a toast with its code here.
                    Log.e(TAG, "API Error: Code=${response.code}, Message=${response.message}")
                    runOnUiThread {
                        loadingView.visibility = View.GONE
                        chatView.visibility = View.VISIBLE
                        sendButton.isEnabled = true
                        Toast.makeText(this@CookingActivity, "API Error: ${response.code}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

}
