/*
 * Routes every navigation in a hosted WebView: the app's own hosts load in place, while other
 * schemes and hosts are handed to other apps through intents or blocked. handleExternalUrl holds
 * the routing; both shouldOverrideUrlLoading overloads feed it, and returning true means the
 * WebView does not load the URL. onPageStarted checks Google sign-in hosts a second time and stops
 * any such page that begins loading anyway. A request for the app's /auth/google path goes to the
 * onOAuthLogin callback, and onPageFinished passes each finished page to onSafePageFinished.
 */
package com.torretia.hybrid.web

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

class SslIgnoringWebViewClient(
    private val onSafePageFinished: ((view: WebView?, url: String?) -> Unit)? = null,
    private val onOAuthLogin: ((provider: String, view: WebView?) -> Unit)? = null
) : WebViewClient() {

    // Pages with an invalid certificate are not loaded
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Cancelling makes the WebView abort the load instead of going on with the bad
        // certificate.
        handler?.cancel()
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A request with no URL returns false, which leaves the WebView to load it as usual.
        val url = request?.url?.toString() ?: return false
        return handleExternalUrl(view, url)
    }

    // Fallback override for older Android API levels
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        url ?: return false
        return handleExternalUrl(view, url)
    }

    // Reset WebView jika URL Google OAuth terdeteksi langsung
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        url?.let {
            Log.d("OAUTH_FLOW", "OAUTH_PAGE_STARTED $it")

            // An unparsable URL or one with no host gives null here, so the Google check below is
            // false.
            val host = runCatching { Uri.parse(it).host?.lowercase() }.getOrNull()
            val isGoogleOAuthUrl = host != null &&
                (host == "accounts.google.com" ||
                    host.endsWith(".accounts.google.com") ||
                    host == "googleapis.com" ||
                    host.endsWith(".googleapis.com") ||
                    host == "oauth.googleusercontent.com")

            if (isGoogleOAuthUrl) {
                Log.w("OAUTH_FLOW", "GOOGLE_OAUTH_BLOCKED_FALLBACK_DISABLED url=$it")
                // The page is stopped and then replaced with about:blank so that no part of the
                // sign-in page stays on screen.
                view?.stopLoading()
                view?.loadUrl("about:blank")
                Toast.makeText(
                    view?.context,
                    "Google login via WebView diblokir. Gunakan native sign-in.",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }

            // Flush WebView cookies when /chat or /dashboard starts loading.
            if (it.contains("/chat") || it.contains("/dashboard")) {
                // The path check is a plain substring match, so "/chatroom" or a query such as
                // "?next=/dashboard" also triggers a flush. Flushing writes the in-memory cookies
                // to storage.
                android.webkit.CookieManager.getInstance().flush()
                Log.d("OAUTH_FLOW", "GOOGLE_NATIVE_COOKIE_FLUSHED")
            }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        url?.let {
            Log.d("OAUTH_FLOW", "OAUTH_PAGE_FINISHED $it")
        }
        // The callback runs for every finished page, including about:blank after a blocked
        // sign-in.
        onSafePageFinished?.invoke(view, url)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: android.webkit.WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Errors from sub-resources such as images or scripts are not logged, only those from the
        // top-level page.
        if (request?.isForMainFrame == true) {
            Log.e("OAUTH_FLOW", "OAUTH_ERROR ${error?.description ?: "unknown"} url=${request.url}")
        }
    }

    private fun handleExternalUrl(view: WebView?, url: String): Boolean {
        // If parsing throws, true is returned and the navigation is dropped without being loaded.
        val uri = runCatching { Uri.parse(url) }.getOrElse {
            return true
        }

        // A URL with no scheme gets an empty string and ends up in the else branch, which sends it
        // to openExternal.
        val scheme = uri.scheme?.lowercase() ?: ""
        if ((scheme == "http" || scheme == "https") && isInternalUrl(url)) {
            // Example: "/Auth/Google/" lowercases to "/auth/google/" and is intercepted.
            // "/auth/google/callback" matches neither test and loads normally.
            // "/auth/linkedin/callback" passes the prefix test.
            val path = uri.path?.lowercase() ?: ""
            Log.d("OAUTH_FLOW", "Internal URL: $url path=$path")

            // Tangkap hanya /auth/google untuk native sign-in.
            // Provider lain (/auth/linkedin) tetap dibiarkan oleh WebView utama.
            if (path == "/auth/google" || path == "/auth/google/") {
                Log.d("OAUTH_FLOW", "OAUTH_PAGE_STARTED google (intercepted for native sign-in)")
                onOAuthLogin?.invoke("google", view)
                return true
            } else if (path.startsWith("/auth/linkedin")) {
                Log.d("OAUTH_FLOW", "OAUTH_PAGE_STARTED linkedin (letting WebView handle)")
                return false
            }

            // Internal URL lain — biarkan WebView navigasi normal tanpa intervensi
            Log.d("OAUTH_FLOW", "OAUTH_PAGE_FINISHED internal url=$url")
            // Every other internal http(s) path loads in the WebView without a callback.
            return false
        }

        // The steps below need a Context to start activities, so with no view the URL is dropped.
        val context = view?.context ?: return true

        return try {
            when (scheme) {
                "http", "https" -> {
                    val host = uri.host?.lowercase() ?: ""
                    val isGoogleOAuth = host == "accounts.google.com" ||
                        host.endsWith(".accounts.google.com") ||
                        host == "googleapis.com" ||
                        host.endsWith(".googleapis.com") ||
                        host == "oauth.googleusercontent.com"

                    // These hosts match the ones checked in onPageStarted. The page is refused and
                    // no external browser is opened.
                    if (isGoogleOAuth) {
                        Log.w("OAUTH_FLOW", "GOOGLE_OAUTH_BLOCKED_FALLBACK_DISABLED url=$url")
                        Toast.makeText(context, "Google OAuth diblokir. Gunakan native sign-in.", Toast.LENGTH_SHORT).show()
                        return true
                    }

                    // Only LinkedIn hosts outside the app load inside the WebView. Any other web
                    // host leaves the app through openExternal.
                    val isLinkedIn = host == "linkedin.com" || host.endsWith(".linkedin.com")
                    if (isLinkedIn) {
                        Log.d("OAUTH_FLOW", "OAUTH_PAGE_STARTED external OAuth provider: linkedin url=$url")
                        return false
                    }

                    openExternal(context, url)
                    true
                }

                "intent" -> {
                    // Parsing and starting the activity share one block, so a malformed intent URI
                    // or a failed start ends in the toast below rather than in the outer catch.
                    runCatching {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        if (intent.resolveActivity(context.packageManager) != null) {
                            // The browsable category is added and the component and selector are
                            // cleared, so the page's URI cannot name an explicit target. The
                            // intent then resolves only by its action, data and categories.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            intent.component = null
                            intent.selector = null
                            context.startActivity(intent)
                            true
                        } else {
                            val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                            if (!fallbackUrl.isNullOrBlank()) {
                                openExternal(context, fallbackUrl)
                                true
                            } else {
                                val latLng = extractLatLng(url)
                                if (latLng != null) {
                                    val fallbackMaps = "https://www.google.com/maps/search/?api=1&query=$latLng"
                                    openExternal(context, fallbackMaps)
                                    true
                                } else {
                                    false
                                }
                            }
                        }
                    }.getOrElse {
                        Log.e("HybridWebView", "Failed to handle intent URL: $url", it)
                        Toast.makeText(context, "Tidak dapat membuka tautan", Toast.LENGTH_SHORT).show()
                        true
                    }
                    true
                }

                "geo", "google.navigation" -> {
                    // setPackage limits the intent to the one maps app. When that app is absent,
                    // startActivity throws and the URL is retried with a generic view intent.
                    val mapsIntent = Intent(Intent.ACTION_VIEW, uri).apply {
                        setPackage("com.google.android.apps.maps")
                        addCategory(Intent.CATEGORY_BROWSABLE)
                    }
                    try {
                        context.startActivity(mapsIntent)
                    } catch (_: ActivityNotFoundException) {
                        openExternal(context, url)
                    }
                    true
                }

                "market", "tel", "mailto" -> {
                    openExternal(context, url)
                    true
                }

                else -> {
                    openExternal(context, url)
                    true
                }
            }
        } catch (e: Exception) {
            // This catches failures that the inner handlers do not, such as startActivity throwing
            // in the intent branch before the fallbacks run.
            Log.e("HybridWebView", "Failed to handle external URL: $url", e)
            Toast.makeText(context, "Tidak dapat membuka tautan", Toast.LENGTH_SHORT).show()
            true
        }
    }

    private fun openExternal(context: Context, targetUrl: String) {
        // openExternal catches its own start failures and shows a toast, so callers treat the URL
        // as handled either way.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl))
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        runCatching {
            context.startActivity(intent)
        }.onFailure {
            Log.e("HybridWebView", "Cannot open external URL: $targetUrl", it)
            Toast.makeText(context, "Tidak dapat membuka tautan", Toast.LENGTH_SHORT).show()
        }
    }

    private fun extractLatLng(rawUrl: String): String? {
        // Each group accepts only digits, dots and minus signs, so a value such as "1-2.3" still
        // matches. The first query= pair in the raw URL is the one used.
        val regex = Regex("query=([-0-9.]+),([-0-9.]+)")
        val match = regex.find(rawUrl) ?: return null
        val lat = match.groupValues.getOrNull(1)
        val lng = match.groupValues.getOrNull(2)
        return if (lat.isNullOrBlank() || lng.isNullOrBlank()) null else "$lat,$lng"
    }

    private fun isInternalUrl(url: String): Boolean {
        // An unparsable URL or one without a host is never internal. The comparison is exact
        // against a fixed list, so subdomains beyond the listed ones count as external.
        val host = runCatching { Uri.parse(url).host?.lowercase() }.getOrNull() ?: return false
        return host == "warehouse.id" ||
            host == "www.warehouse.id" ||
            host == "127.0.0.1" ||
            host == "localhost" ||
            host == "10.0.2.2"
    }
}
