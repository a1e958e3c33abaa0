/*
 * Holds optional text content; callers must handle a null content value.
 */
package com.elnodex.lifenest

data class StreamDelta(
    val content: String?
)
