/*
 * Shows the home screen: it greets the user by a name taken from the launching intent or from
 * saved preferences, shows a random quote from a string array, and routes each card tap either to
 * another activity or to a shared coming-soon dialog. onCreate sets the layout and opens the
 * "LifenestPrefs" preferences, then binds views, attaches listeners and fills content in that
 * order, because the listeners and content need the views found first and the content needs prefs.
 * The agent card reads the saved agent name at tap time, so a name saved elsewhere after this
 * screen opened is still picked up.
 */
package com.elnodex.lifenest

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.cardview.widget.CardView

class DashboardActivity : BaseActivity() {

    /**
     * Opened in onCreate before any other step; it holds USER_NAME, which this screen both reads
     * and writes, and AGENT_NAME, which it only reads.
     */
    private lateinit var prefs: SharedPreferences

    private lateinit var welcomeMessageText: TextView
    private lateinit var aiQuoteText: TextView

    //Main Cards
    private lateinit var aiAgentCard: CardView
    private lateinit var aiChatCard: CardView

    //Featured Cards
    private lateinit var cookingCard: CardView
    private lateinit var travelCard: CardView
    private lateinit var astrologyCard: CardView
    private lateinit var promptsCard: CardView
    private lateinit var imageAiCard: CardView
    private lateinit var healthCard: CardView
    private lateinit var videoAiCard: CardView
    private lateinit var audioAiCard: CardView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        prefs = getSharedPreferences("LifenestPrefs", MODE_PRIVATE)

        initViews()
        initListeners()
        setupDashboardContent()
        // Passes the bar's id and the home item's id to the BaseActivity helper shared with the
        // other screens.
        setupBottomNavigation(R.id.bottom_navigation, R.id.nav_home)
    }

    private fun initViews() {
        welcomeMessageText = findViewById(R.id.welcome_message_text)
        aiQuoteText = findViewById(R.id.ai_quote_text)
        aiAgentCard = findViewById(R.id.ai_agent_card)
        aiChatCard = findViewById(R.id.ai_chat_card)
        cookingCard = findViewById(R.id.cooking_card)
        travelCard = findViewById(R.id.travel_card)
        astrologyCard = findViewById(R.id.astrology_card)
        promptsCard = findViewById(R.id.prompts_card)
        imageAiCard = findViewById(R.id.image_ai_card)
        healthCard = findViewById(R.id.health_card)
        videoAiCard = findViewById(R.id.video_ai_card)
        audioAiCard = findViewById(R.id.audio_ai_card)
    }

    private fun initListeners() {
        aiAgentCard.setOnClickListener { navigateToAgentChat() }
        aiChatCard.setOnClickListener { startActivity(Intent(this, AiChatActivity::class.java)) }

        cookingCard.setOnClickListener { startActivity(Intent(this, CookingActivity::class.java)) }
        travelCard.setOnClickListener { startActivity(Intent(this, TravelActivity::class.java)) }
        astrologyCard.setOnClickListener { startActivity(Intent(this, AstrologyActivity::class.java)) }
        promptsCard.setOnClickListener { startActivity(Intent(this, PromptGeneratorActivity::class.java)) }

        //Navigate to the ImageAiActivity when the card is clicked.
        imageAiCard.setOnClickListener { startActivity(Intent(this, ImageAiActivity::class.java)) }

        // These three cards open no screen; each shows the same dismissable dialog.
        healthCard.setOnClickListener { showComingSoonDialog() }
        videoAiCard.setOnClickListener { showComingSoonDialog() }
        audioAiCard.setOnClickListener { showComingSoonDialog() }
    }

    private fun setupDashboardContent() {
        // An extra in the launching intent wins over the stored name, and with neither the
        // greeting falls back to "User". For example, a launch carrying a name stores and shows
        // it, and a later launch without the extra shows that stored name.
        val userName = intent.getStringExtra("USER_NAME") ?: prefs.getString("USER_NAME", "User")
        // Writes back on every creation, so the fallback "User" is also saved when nothing was
        // stored yet; apply() persists asynchronously.
        prefs.edit().putString("USER_NAME", userName).apply()
        welcomeMessageText.text = getString(R.string.hello_user, userName)
        val quotes = resources.getStringArray(R.array.ai_quotes)
        // random() throws on an empty array, so the ai_quotes resource must hold at least one
        // entry; a new quote is picked each time the activity is created.
        aiQuoteText.text = quotes.random()
    }

    /**
     * Chooses the target from the saved AGENT_NAME: if one is present it opens ChatActivity with
     * that name as an extra, and if absent it opens CreateAgentActivity.
     */
    private fun navigateToAgentChat() {
        val agentName = prefs.getString("AGENT_NAME", null)
        val intent = if (agentName != null) {
            Intent(this, ChatActivity::class.java).apply {
                putExtra("AGENT_NAME", agentName)
            }
        } else {
            Intent(this, CreateAgentActivity::class.java)
        }
        startActivity(intent)
    }

    /**
     * Builds a fresh untitled dialog on each tap; the transparent window background lets the
     * layout's own shape show, and because it is cancelable, back or a tap outside closes it as
     * well as the button.
     */
    private fun showComingSoonDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_coming_soon)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val gotItButton = dialog.findViewById<Button>(R.id.got_it_button)
        gotItButton.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }
}
