/*
 * A chat entry whose text can change, flagged as user or AI.
 */
package com.elnodex.lifenest

data class AiChatMessage(
    var text: String,
    val isUser: Boolean
)
