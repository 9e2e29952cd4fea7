package com.altatra.ui

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.altatra.R

/**
 * Shows a market's chart page, titled with the game's name. Back returns to the caller.
 */
class ChartActivity : BaseLocaleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chart)

        findViewById<TextView>(R.id.tvChartTitle).text = intent.getStringExtra("game_name").orEmpty()
        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }

        val webView = findViewById<WebView>(R.id.webChart)
        webView.settings.javaScriptEnabled = true
        // Links open inside the page rather than in a browser.
        webView.webViewClient = WebViewClient()
        intent.getStringExtra("chart_url")?.takeIf { it.isNotBlank() }?.let { webView.loadUrl(it) }
    }
}
