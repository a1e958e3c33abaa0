/*
 * Holds one choice, wrapping the StreamDelta that carries its content.
 */
package com.elnodex.lifenest

data class StreamChoice(
    val delta: StreamDelta
)
