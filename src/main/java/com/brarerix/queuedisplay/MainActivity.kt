/*
 * Hosts a full-screen web queue board in a WebView and keeps the device paired with it through
 * DisplayPrefs. On start it loads either the saved board URL or the site's QR setup page. Every
 * navigation passes through onNavigated, which copies a token and site origin from board URLs into
 * prefs and updates showingBoard and the reconfigure button. A main-frame load failure off the
 * board swaps the WebView for a manual panel, where a pasted link is parsed and saved before
 * openBoard. A confirmed long press on the board, or the reconfigure button, clears the token and
 * returns to QR setup.
 */
package com.brarerix.queuedisplay

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.brarerix.queuedisplay.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: DisplayPrefs
    private lateinit var displayTts: DisplayTts
    /**
     * showingBoard gates the long-press re-pair dialog and decides whether a load error falls back
     * to manual setup. showingManualSetup tells back handling whether the panel is showing.
     */
    private var showingBoard = false
    private var showingManualSetup = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = DisplayPrefs(this)
        displayTts = DisplayTts(this)
        displayTts.ensure()
        setupWebView()
        binding.saveButton.setOnClickListener { saveAndOpen() }
        binding.reconfigureButton.setOnClickListener { clearAndShowQrSetup() }
        binding.reconfigureButton.visibility = View.GONE
        // Back closes the manual panel by returning to QR setup. Otherwise the task is sent to the
        // background instead of finishing the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    showingManualSetup -> openQrSetup()
                    else -> moveTaskToBack(true)
                }
            }
        })
        // Whether prefs report a configuration decides the first page loaded.
        if (prefs.isConfigured) openBoard() else openQrSetup()
        AppUpdater.checkSoon(this, prefs)
    }

    override fun onResume() {
        super.onResume()
        binding.webView.onResume()
    }

    private fun setupWebView() {
        binding.webView.apply {
            setBackgroundColor(Color.parseColor("#0B1220"))
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                // Appends an app marker to the default user agent, so pages and the server can see
                // that requests come from this app.
                userAgentString = userAgentString + " BrarerixQueueDisplay/1.0"
            }
            webChromeClient = WebChromeClient()
            // Exposes displayTts to page JavaScript as the global object BrarerixDisplayTts.
            addJavascriptInterface(displayTts, "BrarerixDisplayTts")
            webViewClient = object : WebViewClient() {
                // Both overrides only observe the URL. Returning false lets the WebView load it
                // itself. The deprecated overload covers older platform versions that call only
                // the string variant.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    onNavigated(request?.url?.toString().orEmpty())
                    return false
                }

                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    onNavigated(url.orEmpty())
                    return false
                }

                // Also reports loads started by loadUrl, which shouldOverrideUrlLoading does not
                // see.
                override fun onPageFinished(view: WebView?, url: String?) {
                    onNavigated(url.orEmpty())
                    super.onPageFinished(view, url)
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?,
                ) {
                    // Subresource errors are ignored. A failure while the board is showing keeps
                    // the WebView in place, so only non-board pages switch to manual entry.
                    if (request?.isForMainFrame == true) {
                        Toast.makeText(this@MainActivity, R.string.load_failed, Toast.LENGTH_LONG).show()
                        if (!showingBoard) showManualSetup()
                    }
                }
            }
        }

        // Returning false off the board leaves the long press to the WebView's default handling.
        binding.webView.setOnLongClickListener {
            // 叫号屏上长按 → 确认后重新配对
            if (showingBoard) {
                confirmRePair()
                true
            } else {
                false
            }
        }
    }

    private fun onNavigated(url: String) {
        captureDisplayToken(url)
        // Classification is by substring. For example, /queue-display/?t=abcdefgh counts as the
        // board, while /queue-display/setup/ counts as setup even if it carries t=.
        val isSetup = url.contains("/queue-display/setup")
        val isPair = url.contains("/queue-display/pair")
        val isBoard = url.contains("/queue-display/") && !isSetup && !isPair && (url.contains("t=") || url.contains("token="))
        showingBoard = isBoard
        binding.reconfigureButton.visibility = if (isSetup) View.VISIBLE else View.GONE
    }

    /** 从网页 query (?t= / ?token=) 收录 token 及站点地址 */
    private fun captureDisplayToken(url: String) {
        // Setup and pair pages are skipped so their query strings never overwrite the saved token.
        if (!url.contains("/queue-display/")) return
        if (url.contains("/queue-display/setup") || url.contains("/queue-display/pair")) return
        val uri = Uri.parse(url)
        // t wins when both parameters are present. A token under 8 characters after trimming is
        // ignored, and prefs stay untouched.
        val token = (uri.getQueryParameter("t") ?: uri.getQueryParameter("token"))
            ?.trim()
            .orEmpty()
        if (token.length < 8) return
        val base = when {
            uri.scheme != null && uri.host != null ->
                "${uri.scheme}://${uri.host}${if (uri.port != -1) ":${uri.port}" else ""}"
            else -> null
        }
        if (!base.isNullOrBlank()) prefs.baseUrl = base
        // Writes only when the token changed.
        if (prefs.token != token) prefs.token = token
    }

    private fun confirmRePair() {
        AlertDialog.Builder(this)
            .setTitle(R.string.reconfigure)
            .setMessage(R.string.reconfigure_confirm)
            .setPositiveButton(R.string.reconfigure) { _, _ ->
                clearAndShowQrSetup()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Prefills the site address from prefs and hides any earlier error.
     */
    private fun showManualSetup() {
        showingManualSetup = true
        binding.webView.visibility = View.GONE
        binding.setupPanel.visibility = View.VISIBLE
        binding.baseUrlInput.setText(prefs.baseUrl)
        binding.errorText.visibility = View.GONE
    }

    private fun hideManualPanel() {
        showingManualSetup = false
        binding.setupPanel.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE
    }
    private fun openQrSetup() {
        // 加载网页内的扫码配对页
        showingBoard = false
        hideManualPanel()
        binding.reconfigureButton.visibility = View.VISIBLE
        // The setup page is always loaded from the stored site address, normalized first.
        val base = DisplayPrefs.normalizeBase(prefs.baseUrl)
        binding.webView.loadUrl("$base/queue-display/setup/")
    }

    private fun clearAndShowQrSetup() {
        prefs.clearToken()
        openQrSetup()
    }

    /**
     * A pasted full link supplies both site and token. When it carries no site, the typed
     * base-address field is used instead. A token under 8 characters shows an inline error and
     * saves nothing.
     */
    private fun saveAndOpen() {
        val raw = binding.tokenInput.text?.toString().orEmpty()
        val (parsedBase, parsedToken) = DisplayPrefs.parsePaste(raw)
        val base = DisplayPrefs.normalizeBase(parsedBase ?: binding.baseUrlInput.text?.toString().orEmpty())
        val token = parsedToken.orEmpty().trim()
        if (token.length < 8) {
            binding.errorText.text = "口令无效，请粘贴经营台复制的完整链接，或返回扫码配对"
            binding.errorText.visibility = View.VISIBLE
            return
        }
        prefs.baseUrl = base
        prefs.token = token
        openBoard()
    }

    private fun openBoard() {
        // Falls back to QR setup when unconfigured, so onCreate and saveAndOpen can call it
        // without checking.
        if (!prefs.isConfigured) {
            openQrSetup()
            return
        }
        hideManualPanel()
        binding.reconfigureButton.visibility = View.GONE
        // Set before loading so a long press works immediately. onNavigated recomputes it from the
        // real URL once the page reports.
        showingBoard = true
        binding.webView.loadUrl(prefs.displayUrl())
    }

    /**
     * The WebView is paused before the activity pauses, mirroring onResume, which resumes it after
     * super.
     */
    override fun onPause() {
        binding.webView.onPause()
        super.onPause()
    }

    /**
     * Text-to-speech and the WebView are released before the activity is torn down.
     */
    override fun onDestroy() {
        displayTts.shutdown()
        binding.webView.destroy()
        super.onDestroy()
    }
}
