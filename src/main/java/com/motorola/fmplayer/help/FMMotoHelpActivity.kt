/*
 * Shows an online help page in a WebView, replacing it with a loading screen while it loads and an
 * error screen after a failure. onCreate builds the layout and calls onRetry, which posts a task
 * that clears the WebView and has configWebView build the query URL and start the load. The
 * OnlineHelpWebViewClient callbacks then call updateState, which switches between the three
 * layouts. The receivedError flag ties these together: the error callbacks set it, the LOADING
 * state clears it, onPageFinished reads it so an error screen stays in place, and onRetry reads it
 * to decide whether to reload.
 */
package com.motorola.fmplayer.help

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.motorola.fmplayer.CurrentTheme
import com.motorola.fmplayer.FMBaseActivity
import com.motorola.fmplayer.R
import com.motorola.fmplayer.assistantactions.GoogleAssistantActions
import com.motorola.fmplayer.utils.Logger
import org.koin.android.ext.android.inject

public class FMMotoHelpActivity : FMBaseActivity() {
    companion object {
        private val TAG: String = Logger.getTag()
        /**
         * configWebView fills the four %s slots in order with the version number, the assistant
         * support flag, TOPIC_ID and the OS release string.
         */
        private val url: String = "https://assist.vendor.example/hc/apps/radio/index.php?v=%s&vc=%s&t=%s&os=%s"
        /**
         * Matched as a substring of the whole link text; links that do not contain it open in
         * another app.
         */
        private val TRUSTED_DOMAIN: String = "assist.vendor.example"
        /**
         * A main-frame error with this code shows the no-internet screen, and every other error
         * code shows the server-error screen.
         */
        private val ERROR_INTERNET_DISCONNECTED: Int = -2
        private val TOPIC_ID: String = ""
    }

    private enum class States { LOADING, LOADING_COMPLETE, NO_INTERNET, SERVER_ERROR }

    private val googleAssistantActions: GoogleAssistantActions by inject()
    /**
     * Set by the main-frame load error, HTTP error and SSL error callbacks, and reset only when
     * updateState enters LOADING.
     */
    private var receivedError: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Logger.DEBUG) Log.d(TAG, "onCreate")
        // The theme is set before setContentView so that the inflated layout uses it.
        if (CurrentTheme.isLightTheme) {
            setTheme(R.style.Theme_Fmradio_ShadowedActionBar)
        } else {
            setTheme(R.style.Theme_Fmradio_ShadowedActionBar_Dark)
        }
        setContentView(R.layout.online_help)
        getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        getSupportActionBar()?.setTitle(R.string.moto_help_activity_title)
        // Starts the first load. The retry button calls the same method, which does nothing once a
        // page has loaded without error.
        onRetry()
        findViewById<Button>(R.id.online_help_retry).setOnClickListener { onRetry() }
    }
    
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action-bar up arrow closes this screen instead of going to a parent screen.
        if (item != null && item.getItemId() == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
    
    private fun onRetry() {
        if (Logger.DEBUG) Log.d(TAG, "onRetry")
        val webView: WebView = findViewById<WebView>(R.id.online_help_webview)
        // Reload only when nothing was loaded yet or the last load failed
        if (webView.getUrl().isNullOrEmpty() || this.receivedError) {
            // Entering LOADING also resets receivedError, so errors from the previous attempt
            // cannot block the new page.
            updateState(States.LOADING)
            // The clearing and the new load are posted to the current thread's Handler, so they
            // run only after this call has returned and the loading layout is showing.
            Handler().post({ ->
                findViewById<WebView>(R.id.online_help_webview).clearCache(true)
                findViewById<WebView>(R.id.online_help_webview).clearFormData()
                findViewById<WebView>(R.id.online_help_webview).clearHistory()
                configWebView()
            })
        }
    }
    
    /**
     * Exactly one of the loading, error and WebView layouts is left visible.
     */
    private fun updateState(state: States) {
        if (Logger.DEBUG) Log.d(TAG, "updating help state to $state")
        when (state) {
            States.LOADING -> {
                this.receivedError = false
                findViewById<WebView>(R.id.online_help_webview).setVisibility(View.GONE)
                findViewById<RelativeLayout>(R.id.online_help_layout_error).setVisibility(View.GONE)
                findViewById<LinearLayout>(R.id.online_help_layout_loading).setVisibility(View.VISIBLE)
            }
            States.NO_INTERNET -> {
                findViewById<LinearLayout>(R.id.online_help_layout_loading).setVisibility(View.GONE)
                findViewById<WebView>(R.id.online_help_webview).setVisibility(View.GONE)
                findViewById<RelativeLayout>(R.id.online_help_layout_error).setVisibility(View.VISIBLE)
                findViewById<ImageButton>(R.id.online_help_error_img).setBackgroundResource(R.drawable.ic_no_connection)
                findViewById<TextView>(R.id.online_help_error_title).setText(R.string.moto_help_no_internet)
                findViewById<TextView>(R.id.online_help_error_tips).setText(R.string.moto_help_no_internet_tips)
            }
            States.SERVER_ERROR -> {
                findViewById<LinearLayout>(R.id.online_help_layout_loading).setVisibility(View.GONE)
                findViewById<WebView>(R.id.online_help_webview).setVisibility(View.GONE)
                findViewById<RelativeLayout>(R.id.online_help_layout_error).setVisibility(View.VISIBLE)
                findViewById<ImageButton>(R.id.online_help_error_img).setBackgroundResource(R.drawable.ic_server_error)
                findViewById<TextView>(R.id.online_help_error_title).setText(R.string.moto_help_server_error)
                findViewById<TextView>(R.id.online_help_error_tips).setText(R.string.moto_help_server_error_tips)
            }
            States.LOADING_COMPLETE -> {
                findViewById<LinearLayout>(R.id.online_help_layout_loading).setVisibility(View.GONE)
                findViewById<WebView>(R.id.online_help_webview).setVisibility(View.VISIBLE)
                findViewById<RelativeLayout>(R.id.online_help_layout_error).setVisibility(View.GONE)
            }
        }
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private fun configWebView() {
        val webView: WebView = findViewById<WebView>(R.id.online_help_webview)
        val webSettings: WebSettings = webView.getSettings()
        // JavaScript is turned on for the help page, while all three kinds of file access stay
        // turned off.
        webSettings.setJavaScriptEnabled(true)
        webSettings.setAllowFileAccess(false)
        webSettings.setAllowFileAccessFromFileURLs(false)
        webSettings.setAllowUniversalAccessFromFileURLs(false)
        // The client is set before loadUrl so that it receives the callbacks for this load.
        findViewById<WebView>(R.id.online_help_webview).setWebViewClient(OnlineHelpWebViewClient())
        // If isSupported() returns true, for example, the vc slot reads "true", v is the fixed
        // number 262262, and os is the device's release string.
        val finalUrl: String = String.format(url, 262262, this.googleAssistantActions.isSupported(), TOPIC_ID, Build.VERSION.RELEASE)
        if (Logger.DEBUG) Log.d(TAG, "URL: $finalUrl")
        findViewById<WebView>(R.id.online_help_webview).loadUrl(finalUrl)
    }

    /**
     * An inner class, so that it can read and set receivedError and call updateState on this
     * activity.
     */
    private inner class OnlineHelpWebViewClient : WebViewClient {
        
        public constructor() : super() {
        }
        
        public override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri: Uri = request.getUrl()
            if (Logger.DEBUG) Log.d(TAG, "shouldOverrideUrlLoading: $uri")
            // Links leaving the help site are opened by an external app
            if (url.isNotEmpty() && !uri.toString().contains(TRUSTED_DOMAIN)) {
                try {
                    this@FMMotoHelpActivity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    if (Logger.DEBUG) Log.d(TAG, "no app for $uri")
                }
                return true
            }
            // Links that contain the domain fall through to the default handling and load inside
            // the WebView.
            return super.shouldOverrideUrlLoading(view, request)
        }
        
        public override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            if (Logger.DEBUG) Log.d(TAG, "onPageFinished")
            // When the page finishes after a main-frame error, the flag keeps the error screen
            // from being replaced by the WebView.
            if (!this@FMMotoHelpActivity.receivedError) this@FMMotoHelpActivity.updateState(States.LOADING_COMPLETE)
        }
        
        public override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            if (Logger.DEBUG) Log.d(TAG, "onReceiveError")
            // A failed image or script leaves the page itself standing.
            if (!request.isForMainFrame()) return
            this@FMMotoHelpActivity.receivedError = true
            // For example, a code of -2 shows the no-internet screen, while a code of -6 shows the
            // server-error screen.
            if (error.getErrorCode() != ERROR_INTERNET_DISCONNECTED) {
                this@FMMotoHelpActivity.updateState(States.SERVER_ERROR)
            } else {
                this@FMMotoHelpActivity.updateState(States.NO_INTERNET)
            }
        }
        
        public override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            super.onReceivedHttpError(view, request, errorResponse)
            if (Logger.DEBUG) Log.d(TAG, "onReceiveHttpError")
            // Failures on sub-resources are ignored here, as they are in onReceivedError.
            if (!request.isForMainFrame()) return
            // HTTP error responses for the page are also shown as a server error, whatever the
            // status code.
            this@FMMotoHelpActivity.receivedError = true
            this@FMMotoHelpActivity.updateState(States.SERVER_ERROR)
        }
        
        public override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // The base implementation cancels the request. Because this method has no main-frame
            // check, an SSL error on any resource shows the server-error screen.
            super.onReceivedSslError(view, handler, error)
            if (Logger.DEBUG) Log.d(TAG, "onReceiveSslError")
            this@FMMotoHelpActivity.receivedError = true
            this@FMMotoHelpActivity.updateState(States.SERVER_ERROR)
        }
    }
}
