/*
 * Streamed response chunk that wraps a list of StreamChoice entries.
 */
package com.elnodex.lifenest

data class ApiResponseStream(val choices: List<StreamChoice>)
