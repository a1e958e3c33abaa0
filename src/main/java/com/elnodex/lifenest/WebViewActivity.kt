/*
 * Shows one web page in a WebView, with the URL and toolbar title taken from the intent extras
 * EXTRA_URL and EXTRA_TITLE.
 */
package com.elnodex.lifenest

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val url = intent.getStringExtra("EXTRA_URL")
        val title = intent.getStringExtra("EXTRA_TITLE")

        supportActionBar?.title = title
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val webView: WebView = findViewById(R.id.web_view)
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to an external browser.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        // Without a URL extra, the WebView stays blank.
        url?.let {
            webView.loadUrl(it)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow just finishes this activity and returns to the caller.
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
