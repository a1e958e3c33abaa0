/*
 * Shows a chat as a list where user and AI messages each get their own layout, plus an optional
 * typing row after the last message. The typing row is never stored in messages. It exists only
 * through the flag, which adds one to the item count and claims position messages.size. AI
 * messages have simple Markdown turned into HTML before display. Their copy and listen buttons
 * pass the message's original, unformatted text to the callbacks supplied in the constructor.
 */
package com.elnodex.lifenest

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class AiChatAdapter(
    private val messages: List<AiChatMessage>,
    private val onCopyClicked: (String) -> Unit,
    private val onListenClicked: (String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_USER = 1
        private const val VIEW_TYPE_AI = 2
        private const val VIEW_TYPE_TYPING = 3
    }

    /**
     * When true, the list has exactly one extra item, the typing row, placed after every real
     * message.
     */
    private var showTypingIndicator = false

    /**
     * The typing row always sits at index messages.size, so the notify calls use that index. The
     * list's size must be the same as when the row was shown, or the removal points at the wrong
     * item.
     */
    fun showTypingIndicator(show: Boolean) {
        // Notifies only on a real change, so repeated calls with the same value cannot insert or
        // remove the row twice and leave RecyclerView's count out of step with getItemCount.
        if (showTypingIndicator != show) {
            showTypingIndicator = show
            if (show) {
                notifyItemInserted(messages.size)
            } else {
                notifyItemRemoved(messages.size)
            }
        }
    }

    /**
     * For example, 3 messages with the indicator on give 4 items, and the typing row is at
     * position 3.
     */
    override fun getItemCount(): Int = messages.size + if (showTypingIndicator) 1 else 0

    override fun getItemViewType(position: Int): Int {
        return when {
            // Checked before indexing messages, because messages[messages.size] would throw for
            // the typing row.
            showTypingIndicator && position == messages.size -> VIEW_TYPE_TYPING
            messages[position].isUser -> VIEW_TYPE_USER
            else -> VIEW_TYPE_AI
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_USER -> {
                val layout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_aichat_user, parent, false)
                UserViewHolder(layout)
            }
            VIEW_TYPE_AI -> {
                val layout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_aichat_ai, parent, false)
                AiViewHolder(layout)
            }
            else -> { // VIEW_TYPE_TYPING
                val layout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_aichat_typing, parent, false)
                TypingViewHolder(layout)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The typing row has no data to bind, and skipping it here also keeps the next line in
        // bounds.
        if (position >= messages.size) return

        val message = messages[position]
        when (holder) {
            is UserViewHolder -> {
                holder.userMessageText.text = message.text
            }
            is AiViewHolder -> {
                // Turn the simple Markdown (headings, bold, list items) into HTML
                val textWithLineBreaks: String = message.text.replace(Regex("## (.*)\\n?"), "<b>$1</b><br>")
                    .replace(Regex("\\*\\*(.*?)\\*\\*"), "<b>$1</b>")
                    .replace(Regex("\\n-"), "<br>&#8226;")
                    .replace("\n", "<br>")
                
                // List items are converted before bare newlines, so "a\n- b" becomes "a<br>&#8226;
                // b" and "**x**" becomes "<b>x</b>".
                holder.aiMessageText.text = Html.fromHtml(textWithLineBreaks, Html.FROM_HTML_MODE_COMPACT)

                // Listeners are set again on every bind, so a recycled holder acts on the message
                // it now shows.
                holder.copyButton.setOnClickListener { onCopyClicked(message.text) }
                holder.listenButton.setOnClickListener { onListenClicked(message.text) }
            }
        }
    }

    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val userMessageText: TextView = itemView.findViewById(R.id.user_message_text)
    }

    class AiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val aiMessageText: TextView = itemView.findViewById(R.id.ai_message_text)
        val copyButton: ImageButton = itemView.findViewById(R.id.copy_button)
        val listenButton: ImageButton = itemView.findViewById(R.id.listen_button)
    }

    class TypingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
