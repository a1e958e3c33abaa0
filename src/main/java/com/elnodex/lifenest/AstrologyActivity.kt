/*
 * Collects a name, birthplace and birth date, sends them as a prompt to a remote chat-completions
 * service, and shows the reply split into three report sections. onCreate builds the HTTP client,
 * binds the views, configures the pickers and wires the button. A button click formats the date
 * and calls getAstrologyReportFromAi. That method swaps the form for a loading overlay and posts
 * the request asynchronously. Its background callback then switches to the UI thread to either
 * fill the three text views and show the report, or restore the form with a toast.
 */
package com.elnodex.lifenest

import android.os.Bundle
import android.text.Html
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.NumberPicker
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class AstrologyActivity : BaseActivity() {

    // Network Client
    private lateinit var client: OkHttpClient
    /**
     * A single Gson instance both serializes the request payload and parses the response.
     */
    private val gson = Gson()

    // Views
    private lateinit var detailsFormView: ScrollView
    private lateinit var nameInput: EditText
    private lateinit var birthplaceInput: EditText
    private lateinit var dayPicker: NumberPicker
    private lateinit var monthPicker: NumberPicker
    private lateinit var yearPicker: NumberPicker
    private lateinit var generateReportButton: Button
    private lateinit var reportView: NestedScrollView
    private lateinit var personalityText: TextView
    private lateinit var careerText: TextView
    private lateinit var loveText: TextView
    private lateinit var loadingView: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_astrology)

        // Initialize OkHttpClient with extended timeouts
        client = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Astrology"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The view lookups must run before setupDatePickers and setupListeners, because those
        // touch lateinit view fields and would throw UninitializedPropertyAccessException if the
        // fields were still unassigned.
        findViews()
        setupDatePickers()
        setupListeners()
        // The one-argument overload passes -1 as the current screen, so no bottom-navigation item
        // is ignored as a reselection here.
        setupBottomNavigation(R.id.bottom_navigation)
    }

    private fun findViews() {
        detailsFormView = findViewById(R.id.details_form_view)
        nameInput = findViewById(R.id.name_input)
        birthplaceInput = findViewById(R.id.birthplace_input)
        dayPicker = findViewById(R.id.day_picker)
        monthPicker = findViewById(R.id.month_picker)
        yearPicker = findViewById(R.id.year_picker)
        generateReportButton = findViewById(R.id.generate_report_button)
        reportView = findViewById(R.id.report_view)
        personalityText = findViewById(R.id.personality_text)
        careerText = findViewById(R.id.career_text)
        loveText = findViewById(R.id.love_text)
        loadingView = findViewById(R.id.loading_view)
    }

    private fun setupDatePickers() {
        dayPicker.minValue = 1
        // The day range is fixed at 1 to 31 and is not adjusted to the chosen month or year.
        dayPicker.maxValue = 31

        val months = arrayOf("January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December")
        // Month values are indexes 0 to 11 into months, and the click listener reads the name back
        // through displayedValues.
        monthPicker.minValue = 0
        monthPicker.maxValue = months.size - 1
        monthPicker.displayedValues = months

        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        yearPicker.minValue = 1940
        yearPicker.maxValue = currentYear
        // The default of 2000 lies inside the range of 1940 to the current year for any current
        // date from 2000 on.
        yearPicker.value = 2000
    }

    private fun setupListeners() {
        generateReportButton.setOnClickListener {
            val name = nameInput.text.toString().trim()
            val birthplace = birthplaceInput.text.toString().trim()

            // Inputs are trimmed first, so whitespace-only entries count as empty and show the
            // toast instead of sending a request.
            if (name.isNotEmpty() && birthplace.isNotEmpty()) {
                val day = dayPicker.value
                val month = monthPicker.displayedValues[monthPicker.value]
                val year = yearPicker.value
                // Example: day 5, month index 2 and year 1990 give "March 5, 1990".
                val dob = "$month $day, $year"
                getAstrologyReportFromAi(name, dob, birthplace)
            } else {
                Toast.makeText(this, getString(R.string.fill_all_details), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar up arrow is routed through the back dispatcher, so it behaves exactly
            // like a back press.
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun getAstrologyReportFromAi(name: String, dob: String, birthplace: String) {
        // The form stays hidden until one of the callback paths below either restores it or
        // replaces it with the report view.
        loadingView.visibility = View.VISIBLE
        detailsFormView.visibility = View.GONE

        val langCode = Locale.getDefault().language
        // Only a default locale language of "vi" switches the reply to Vietnamese, and every other
        // language asks for English.
        val languageInstruction = if (langCode == "vi") "Provide the response in Vietnamese." else "Provide the response in English."

        // The three headings in this prompt must match the strings the response handler splits on,
        // and changing either side silently sends text to the wrong section.
        val prompt = """
        You are an expert astrologer providing a detailed and positive birth chart reading.
        Generate a comprehensive astrology report for a person with the following details:
        - Name: $name
        - Date of Birth: $dob
        - Birthplace: $birthplace

        Please provide the response in a structured format with these exact headings. Do not use markdown.
        $languageInstruction

        Personality Profile:
        [Provide a detailed analysis of their personality based on their sun sign. Include strengths and weaknesses.]

        Career & Finance:
        [Provide insights into suitable career paths, work ethic, and financial tendencies.]

        Love & Relationships:
        [Provide an analysis of how they behave in romantic relationships and friendships, including their compatibility with other signs.]
        """.trimIndent()

        val apiUrl = "https://api.deepseek.com/v1/chat/completions"
        val apiKey = "YOUR_API_KEY"
        val model = "deepseek-chat"

        val messages = listOf(ApiMessage("user", prompt))

        val requestPayload = ApiRequest(model, messages)
        val json = gson.toJson(requestPayload)

        val body = json.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(apiUrl)
            .addHeader("Authorization", "Bearer $apiKey")
            .post(body)
            .build()

        // enqueue returns immediately and runs the callback on an OkHttp worker thread, which is
        // why every view change below goes through runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    loadingView.visibility = View.GONE
                    detailsFormView.visibility = View.VISIBLE
                    Toast.makeText(this@AstrologyActivity, "Network Error: " + e.message, Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A response body can be read only once, so it is captured here before either
                // branch uses it.
                val responseBody = response.body?.string()
                if (response.isSuccessful && responseBody != null) {
                    try {
                        val apiResponse = gson.fromJson(responseBody, ApiResponse::class.java)
                        // An empty choices list or a null message yields an empty string, which
                        // leaves all three sections blank but still shows the report.
                        val fullText = apiResponse.choices.firstOrNull()?.message?.content ?: ""

                        // When a heading is missing, substringAfter and substringBefore return
                        // their whole input. For example, "A Career & Finance: B Love &
                        // Relationships: C" with no personality heading gives personality "A ",
                        // career " B " and love " C".
                        val personality = fullText.substringAfter("Personality Profile:").substringBefore("Career & Finance:")
                        val career = fullText.substringAfter("Career & Finance:").substringBefore("Love & Relationships:")
                        val love = fullText.substringAfter("Love & Relationships:")

                        runOnUiThread {
                            // Newlines become <br> because HTML parsing collapses plain line
                            // breaks into spaces.
                            personalityText.text = Html.fromHtml(personality.trim().replace("\n", "<br>"), Html.FROM_HTML_MODE_COMPACT)
                            careerText.text = Html.fromHtml(career.trim().replace("\n", "<br>"), Html.FROM_HTML_MODE_COMPACT)
                            loveText.text = Html.fromHtml(love.trim().replace("\n", "<br>"), Html.FROM_HTML_MODE_COMPACT)
                            loadingView.visibility = View.GONE
                            reportView.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        // JsonSyntaxException or other parsing errors
                        runOnUiThread {
                            // Any exception thrown while parsing or splitting returns the user to
                            // the form.
                            loadingView.visibility = View.GONE
                            detailsFormView.visibility = View.VISIBLE
                            Toast.makeText(this@AstrologyActivity, "Could not understand AI response.", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    runOnUiThread {
                        loadingView.visibility = View.GONE
                        detailsFormView.visibility = View.VISIBLE
                        // This branch is reached for non-2xx status codes or a missing body, and
                        // the toast shows the HTTP status code.
                        Toast.makeText(this@AstrologyActivity, "API Error: ${response.code}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }
}
