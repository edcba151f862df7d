package com.lanrano.applesignin

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/**
 * Shows Apple's authorization page for the extras clientId and redirectUrl. When the page sends
 * the web view to redirectUrl, the code and id token that it carries are returned under "data".
 */
class AppleSignInWebViewActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        val redirectUrl = intent.getStringExtra("redirectUrl") ?: ""
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient()
        {
            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean
            {
                if (url == null || !url.startsWith(redirectUrl)) return false
                returnResult(Uri.parse(url))
                return true
            }
        }
        setContentView(webView)

        webView.loadUrl(Uri.parse("https://appleid.apple.com/auth/authorize").buildUpon()
            .appendQueryParameter("client_id", intent.getStringExtra("clientId"))
            .appendQueryParameter("redirect_uri", redirectUrl)
            .appendQueryParameter("response_type", "code id_token")
            .appendQueryParameter("response_mode", "fragment")
            .build().toString())
    }

    /**
     * The answer stands in the URL's fragment, or in its query. Without a code and an id token
     * (the user declined), the activity finishes as canceled.
     */
    private fun returnResult(url: Uri)
    {
        val answer = Uri.Builder().encodedQuery(url.encodedFragment ?: url.encodedQuery).build()
        val code = answer.getQueryParameter("code")
        val idToken = answer.getQueryParameter("id_token")
        if (code != null && idToken != null)
        {
            // The id token is a JWT: its second part holds the claims, and "sub" is the user id.
            val claims = JSONObject(String(Base64.decode(idToken.split(".")[1], Base64.URL_SAFE)))
            setResult(APPLE_SIGN_IN_LOGIN_OK, Intent().putExtra("data", AppleSignInResult(code, idToken, claims.getString("sub"))))
        }
        finish()
    }
}
