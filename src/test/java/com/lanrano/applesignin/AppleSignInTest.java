/*
 * Walks the Apple sign-in flow under Robolectric. Api.StartLogin starts a handler activity, which
 * opens a web page activity for result whose WebView loads the authorize URL and watches each
 * navigation. A navigation to the redirect URI, or a back press, finishes the page with a result.
 * The test hands that result back to the handler, which finishes and sends one JSON reply to the
 * engine under OnAppleSignInWebLoginComplete.
 */
package com.lanrano.applesignin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanrano.android.Common.Platform.Engine;
import com.lanrano.applesignin.unity.Api;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppleSignInTest
{
    private static final String REDIRECT = "https://game.example/apple/callback";

    private Engine engine;
    private Activity handler;
    private Intent toPage;
    private Activity page;
    private WebView webView;

    @Before
    public void startLogin() throws Exception
    {
        engine = new Engine();
        Api.StartLogin("com.example.client", REDIRECT);
        handler = Engine.start(shadowOf(engine.activity).getNextStartedActivity());
        toPage = shadowOf(handler).getNextStartedActivityForResult().intent;
        page = Engine.start(toPage);
        // The page's WebView is taken as the first child of its content view.
        webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    private JSONObject finishPage() throws Exception
    {
        // Robolectric does not deliver activity results by itself, so the page's result code and
        // intent are passed to the handler by hand.
        shadowOf(handler).receiveResult(toPage, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertTrue(handler.isFinishing());
        return engine.only("OnAppleSignInWebLoginComplete");
    }

    @Test
    @SuppressWarnings("deprecation")
    public void returnsTheCodeTokenAndUserIdThatTheRedirectCarries() throws Exception
    {
        String loaded = shadowOf(webView).getLastLoadedUrl();
        // The authorize URL begins with the client id and the URL-encoded redirect URI.
        assertTrue(loaded, loaded.startsWith("https://appleid.apple.com/auth/authorize?client_id=com.example.client&redirect_uri=https%3A%2F%2Fgame.example%2Fapple%2Fcallback"));

        // The token's middle segment is base64url JSON with a sub claim, and the reply's userId is
        // expected to come from it.
        String claims = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"sub\":\"001234.user\"}".getBytes(StandardCharsets.UTF_8));
        String idToken = "eyJhbGciOiJub25lIn0." + claims + ".sig";
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Other URLs load normally (false). The redirect URI is intercepted (true), and its
        // fragment supplies both the code and the id_token.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://appleid.apple.com/auth/next"));
        assertTrue(client.shouldOverrideUrlLoading(webView, REDIRECT + "#code=c0de&id_token=" + idToken));

        JSONObject reply = finishPage();
        assertEquals(1, reply.getInt("successful"));
        JSONObject data = reply.getJSONObject("data");
        assertEquals("c0de", data.getString("authorizationCode"));
        assertEquals(idToken, data.getString("idToken"));
        assertEquals("001234.user", data.getString("userId"));
    }

    @Test
    public void backingOutIsCanceled() throws Exception
    {
        // A back press finishes the page without any redirect, which the reply reports as
        // canceled.
        page.onBackPressed();
        JSONObject reply = finishPage();
        assertEquals(0, reply.getInt("successful"));
        assertEquals("login canceled", reply.getJSONObject("error").getString("message"));
    }
}
