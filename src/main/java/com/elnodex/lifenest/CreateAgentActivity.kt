package com.elnodex.lifenest

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

class CreateAgentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_agent)

        val agentNameEditText = findViewById<EditText>(R.id.agent_name_edit_text)
        val createAgentButton = findViewById<Button>(R.id.create_agent_button)

        // 1. On accède à nos préférences partagées
        val prefs = getSharedPreferences("LifenestPrefs", Context.MODE_PRIVATE)

        // 2. On règle ce qui se passe au clic
        createAgentButton.setOnClickListener {
            val agentName = agentNameEditText.text.toString().trim()

            // Si le nom n'est pas vide...
            if (agentName.isNotEmpty()) {
                // On sauvegarde le nom
                prefs.edit().putString("AGENT_NAME", agentName).apply()

                // On passe à l'écran de chat
                val intent = Intent(this, ChatActivity::class.java)
                intent.putExtra("AGENT_NAME", agentName) // On envoie aussi le nom
                startActivity(intent)
                // Finishing removes this screen from the back stack.
                finish() // On ferme cet écran pour ne pas y revenir
            }
        }
    }
}
