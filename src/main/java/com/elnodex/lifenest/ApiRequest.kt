/*
 * Request body holding a model name and messages, with streaming off by default.
 */
package com.elnodex.lifenest

data class ApiRequest(
    val model: String,
    val messages: List<ApiMessage>,
    val stream: Boolean = false
)
