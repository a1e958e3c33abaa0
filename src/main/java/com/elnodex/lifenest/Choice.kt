package com.elnodex.lifenest

/**
 * One item of ApiResponse.choices; the screens read message.content.
 */
data class Choice(val message: ApiMessage)
