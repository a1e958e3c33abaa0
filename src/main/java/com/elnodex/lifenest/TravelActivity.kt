/*
 * Lets the user type a destination, asks a chat-completions HTTP endpoint for a three-day travel
 * plan under five fixed headings, and splits the reply on those headings into five text views. The
 * screen has three exclusive states, switched by visibility: the chat input, a loading overlay and
 * the plan view. OkHttp runs the call off the main thread, so every callback sends its view
 * changes through runOnUiThread. Network failures, HTTP errors and parse errors all return to the
 * chat view with a toast and re-enable the send button.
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
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class TravelActivity : BaseActivity() {

    private lateinit var messageInput: EditText
    private lateinit var sendButton: ImageButton
    private lateinit var chatView: LinearLayout
    private lateinit var travelPlanView: NestedScrollView
    private lateinit var loadingView: FrameLayout

    /**
     * Targets for the five sections cut from the reply; they are filled only after a successful
     * parse.
     */
    private lateinit var itineraryText: TextView
    private lateinit var bestTimeText: TextView
    private lateinit var budgetText: TextView
    private lateinit var localTipsText: TextView
    private lateinit var bookingText: TextView

    private lateinit var client: OkHttpClient
    private val gson = Gson()
    private val TAG = "TravelActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_travel)

        // Connect, read and write each get 30 seconds; a timeout reaches onFailure as an
        // IOException.
        client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Initialize views
        messageInput = findViewById(R.id.message_input)
        sendButton = findViewById(R.id.send_button)
        chatView = findViewById(R.id.chat_view)
        travelPlanView = findViewById(R.id.travel_plan_view)
        loadingView = findViewById(R.id.loading_view)
        itineraryText = findViewById(R.id.itinerary_text_content)
        bestTimeText = findViewById(R.id.best_time_text_content)
        budgetText = findViewById(R.id.budget_text_content)
        localTipsText = findViewById(R.id.local_tips_text_content)
        bookingText = findViewById(R.id.booking_text_content)

        // Set initial visibility
        chatView.visibility = View.VISIBLE
        // The plan view stays hidden until a reply has been parsed.
        travelPlanView.visibility = View.GONE

        sendButton.setOnClickListener {
            val destination = messageInput.text.toString().trim()
            // Input made only of spaces trims to empty, so no request is sent.
            if (destination.isNotEmpty()) {
                getTravelPlanFromAi(destination)
            }
        }

        setupBottomNavigation(R.id.bottom_navigation)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar up arrow behaves exactly like the system back action.
                onBackPressedDispatcher.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Switches to the loading state, builds the prompt and enqueues the request, then returns at
     * once; the result arrives later in the Callback below.
     */
    private fun getTravelPlanFromAi(destination: String) {
        // Disabling send blocks a second request while one is pending; every callback branch turns
        // it back on.
        sendButton.isEnabled = false
        loadingView.visibility = View.VISIBLE
        chatView.visibility = View.GONE
        travelPlanView.visibility = View.GONE
        messageInput.text.clear()

        // Only the language code "vi" selects Vietnamese; any other locale, for example "fr", gets
        // English.
        val currentLanguage = Locale.getDefault().language
        val languageInstruction = if (currentLanguage == "vi") {
            "Provide the response in Vietnamese."
        } else {
            "Provide the response in English."
        }

        // The headings in this template are the exact markers onResponse splits on, so renaming
        // one here without changing the parser makes that section run into its neighbour.
        val prompt = """
        You are an expert travel assistant.
        Generate a travel plan for a 3-day trip to "$destination".
        Please provide the response in a structured format with clear headings. Do not use markdown like ** or ##.
        $languageInstruction

        Itinerary:
        [Provide a day-by-day plan, like Day 1: ..., Day 2: ..., Day 3: ...]

        Best Time to Visit:
        [Provide the best months or season to visit and a brief reason why.]

        Estimated Budget (per person):
        [Provide a budget breakdown for Accommodation, Food, and Activities.]

        Local Tips:
        [Provide 3-5 insider tips for travelers.]

        Booking Suggestions:
        [Suggest 2-3 popular apps for booking flights, hotels, and cars in that region. For example: "Flights: Skyscanner, Hotels: Booking.com, Cars: Grab".]
        """.trimIndent()

        val apiUrl = "https://dashscope-intl.aliyuncs.com/compatible-mode/v1/chat/completions"
        val apiKey = "YOUR_API_KEY"
        val modelName = "qwen-plus"

        val requestData = ApiRequest(
            model = modelName,
            messages = listOf(ApiMessage(role = "user", content = prompt))
        )
        // Gson turns the request object into the JSON body sent with the POST.
        val jsonRequest = gson.toJson(requestData)
        val requestBody = jsonRequest.toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url(apiUrl)
            .addHeader("Authorization", "Bearer $apiKey")
            .post(requestBody)
            .build()

        // The call is enqueued rather than executed, so nothing blocks the main thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "OkHttp failed", e)
                runOnUiThread {
                    loadingView.visibility = View.GONE
                    chatView.visibility = View.VISIBLE
                    sendButton.isEnabled = true
                    Toast.makeText(this@TravelActivity, "Network Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body can be read only once, so it is kept as a string; a null body is
                // handled like a failed status.
                val jsonResponse = response.body?.string()
                if (response.isSuccessful && jsonResponse != null) {
                    try {
                        val apiResponse = gson.fromJson(jsonResponse, ApiResponse::class.java)
                        // A reply with no choices or null content becomes an empty string, which
                        // leaves all five sections blank instead of throwing.
                        val content = apiResponse.choices.firstOrNull()?.message?.content ?: ""

                        // For "Itinerary:\nDay 1: A\nBest Time to Visit:\nSpring", substringAfter
                        // and then substringBefore give "\nDay 1: A\n". If a marker is missing,
                        // both calls return their whole input, so that section runs on to the end
                        // of the reply.
                        val itineraryContent = content.substringAfter("Itinerary:").substringBefore("Best Time to Visit:")
                        val bestTimeContent = content.substringAfter("Best Time to Visit:").substringBefore("Estimated Budget (per person):")
                        val budgetContent = content.substringAfter("Estimated Budget (per person):").substringBefore("Local Tips:")
                        val localTipsContent = content.substringAfter("Local Tips:").substringBefore("Booking Suggestions:")
                        val bookingContent = content.substringAfter("Booking Suggestions:")

                        // Html.fromHtml collapses raw newlines, so they become <br>; trimming
                        // first stops breaks at the start or end. For example, "Day 1: A\nDay 2:
                        // B" becomes "Day 1: A<br>Day 2: B".
                        val formattedItinerary = itineraryContent.trim().replace("\n", "<br>")
                        val formattedBestTime = bestTimeContent.trim().replace("\n", "<br>")
                        val formattedBudget = budgetContent.trim().replace("\n", "<br>")
                        val formattedLocalTips = localTipsContent.trim().replace("\n", "<br>")
                        val formattedBooking = bookingContent.trim().replace("\n", "<br>")

                        // The string work above runs on the OkHttp thread; only the view updates
                        // are posted to the main thread.
                        runOnUiThread {
                            itineraryText.text = Html.fromHtml(formattedItinerary, Html.FROM_HTML_MODE_COMPACT)
                            bestTimeText.text = Html.fromHtml(formattedBestTime, Html.FROM_HTML_MODE_COMPACT)
                            budgetText.text = Html.fromHtml(formattedBudget, Html.FROM_HTML_MODE_COMPACT)
                            localTipsText.text = Html.fromHtml(formattedLocalTips, Html.FROM_HTML_MODE_COMPACT)
                            bookingText.text = Html.fromHtml(formattedBooking, Html.FROM_HTML_MODE_COMPACT)

                            loadingView.visibility = View.GONE
                            travelPlanView.visibility = View.VISIBLE
                            sendButton.isEnabled = true
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to parse response", e)
                        runOnUiThread {
                            loadingView.visibility = View.GONE
                            chatView.visibility = View.VISIBLE
                            sendButton.isEnabled = true
                            Toast.makeText(this@TravelActivity, "Could not understand the AI's response.", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    Log.e(TAG, "API Error: Code=${response.code}")
                     runOnUiThread {
                        loadingView.visibility = View.GONE
                        chatView.visibility = View.VISIBLE
                        sendButton.isEnabled = true
                        Toast.makeText(this@TravelActivity, "API Error: ${response.code}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }
}
