/*
 * A single message with a role string and its content text.
 */
package com.elnodex.lifenest

data class ApiMessage(val role: String, val content: String)
