/*
 * Response body that wraps the list of Choice entries returned.
 */
package com.elnodex.lifenest

data class ApiResponse(val choices: List<Choice>)
