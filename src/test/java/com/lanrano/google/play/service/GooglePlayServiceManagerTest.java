/*
 * Checks GooglePlayServiceManager's sign-in paths under Robolectric, with the signed-in account
 * set directly on GoogleSignIn. Each test resets the manager's static state, calls initialize with
 * its flags and two client ids, and then signs in. Interactive sign-in goes through
 * GoogleSignInActivity, answered via Engine; silent sign-in goes without it. Every listener call
 * is recorded as "success statusCode message", and on success the message is the account JSON.
 * Play Games requests also hand AchievementsApi and LeaderboardsApi to a ClientCallback before the
 * account reply.
 */
package com.lanrano.google.play.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.lanrano.android.Common.Platform.Engine;
import com.lanrano.android.Common.Platform.PlatformManager;
import com.lanrano.google.play.service.games.AchievementsApi;
import com.lanrano.google.play.service.games.ClientCallback;
import com.lanrano.google.play.service.games.LeaderboardsApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayServiceManagerTest
{
    private Engine engine;
    /** What the host's listeners were told, in order. */
    private final List<String> events = new ArrayList<>();
    private AchievementsApi achievements;
    private LeaderboardsApi leaderboards;

    private final IGooglePlayServiceSignInEvent signInListener = (isSuccess, statusCode, message) ->
            events.add(isSuccess + " " + statusCode + " " + message);
    /**
     * Keeps the clients for later calls and records their arrival in the shared event order.
     */
    private final ClientCallback clients = new ClientCallback()
    {
        @Override
        public void OnInitialized(AchievementsApi achievementsApi, LeaderboardsApi leaderboardsApi)
        {
            achievements = achievementsApi;
            leaderboards = leaderboardsApi;
            events.add("clients");
        }
    };

    @Before
    public void setUp()
    {
        engine = new Engine();
        // The manager's state is static and outlives each test. The pending-login flag and cached
        // sign-in client are cleared by reflection and the account is removed, so every test
        // starts signed out.
        GoogleSignIn.setSignedInAccount(null);
        ReflectionHelpers.setStaticField(GooglePlayServiceManager.class, "startedInLoginProcess", false);
        ReflectionHelpers.setStaticField(GooglePlayServiceManager.class, "signInClient", null);
        // All four flags are true except the fourth; some tests call initialize again to change
        // them.
        GooglePlayServiceManager.initialize(true, true, true, false, "web-client", "android-client");
    }

    private static void signInAnn()
    {
        // This account is what both the sign-in screen and silent sign-in return: id 108, email,
        // names and photo URL.
        GoogleSignIn.setSignedInAccount(new GoogleSignInAccount("108", "ann@example.com", "Ann Lee", "Ann", "Lee",
                "https://photos.example/ann.png", null, null, Collections.emptySet()));
    }

    /** Runs GoogleSignInActivity and the sign-in screen that it starts. */
    private void answerSignIn() throws Exception
    {
        // GoogleSignInActivity is started from the engine activity, and Engine.answer runs the
        // sign-in screen it opens; the activity then finishes.
        Activity signInActivity = Engine.start(shadowOf(engine.activity).getNextStartedActivity());
        Engine.answer(signInActivity);
        assertTrue(signInActivity.isFinishing());
    }

    private JSONObject answer(int i) throws Exception
    {
        String event = events.get(i);
        // A successful event is "true 0 " followed by the account JSON, which is parsed from the
        // rest of the string.
        assertTrue(event, event.startsWith("true 0 "));
        return new JSONObject(event.substring("true 0 ".length()));
    }

    private static String audienceOf(String idToken) throws Exception
    {
        // Returns the aud claim from the id token's middle segment, showing which client id the
        // token was made for.
        return new JSONObject(new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE))).getString("aud");
    }

    @Test
    public void signInAnswersWithTheAccountOrCancelled() throws Exception
    {
        signInAnn();
        GooglePlayServiceManager.signIn(false, true, signInListener, null);
        answerSignIn();

        JSONObject account = answer(0);
        assertEquals("ann@example.com", account.getString("email"));
        assertEquals("108", account.getString("id"));
        assertEquals("Ann Lee", account.getString("displayName"));
        assertEquals("Lee", account.getString("familyName"));
        assertEquals("Ann", account.getString("givenName"));
        assertEquals("https://photos.example/ann.png", account.getString("photoUrl"));
        // The id token is made for the web client id, and the server auth code starts with the
        // android client id.
        assertEquals("web-client", audienceOf(account.getString("idToken")));
        assertTrue(account.getString("serverAuthCode").startsWith("android-client/"));

        // With no account the screen returns nothing, which is reported as a failure with status
        // 16.
        GoogleSignIn.setSignedInAccount(null);
        GooglePlayServiceManager.signIn(false, false, signInListener, null);
        answerSignIn();
        assertEquals("false 16 CANCELED", events.get(1));
    }

    @Test
    public void playGamesSignInHandsOverTheClientsThenAnswersWithThePlayer() throws Exception
    {
        // The third flag is off; the reply still carries display name and photo, plus the player
        // id, "g" followed by the account id.
        GooglePlayServiceManager.initialize(true, true, false, false, "web-client", "android-client");
        signInAnn();
        GooglePlayServiceManager.signIn(true, false, signInListener, clients);
        answerSignIn();

        // The clients arrive before the account reply.
        assertEquals("clients", events.get(0));
        JSONObject account = answer(1);
        assertEquals("Ann Lee", account.getString("displayName"));
        assertEquals("https://photos.example/ann.png", account.getString("photoUrl"));
        assertEquals("g108", account.getString("playerId"));
    }

    @Test
    public void silentSignInNeedsASignedInAccount() throws Exception
    {
        // Silent sign-in with no signed-in account fails at once with status 13.
        GooglePlayServiceManager.silentSignIn(false, false, signInListener, null);
        assertEquals("false 13 ERROR", events.get(0));

        signInAnn();
        GooglePlayServiceManager.silentSignIn(false, false, signInListener, null);
        assertEquals("ann@example.com", answer(1).getString("email"));
    }

    @Test
    public void signOutForgetsTheAccount()
    {
        signInAnn();
        GooglePlayServiceManager.silentSignIn(false, false, signInListener, null);
        List<Boolean> signedOut = new ArrayList<>();
        // signOut returns true and also reports true to its callback; afterwards, silent sign-in
        // fails again.
        assertTrue(GooglePlayServiceManager.signOut(signedOut::add));
        assertEquals(Collections.singletonList(true), signedOut);

        GooglePlayServiceManager.silentSignIn(false, false, signInListener, null);
        assertEquals("false 13 ERROR", events.get(1));

        // Signed in by an earlier run of the app, with no sign-in call in this one.
        signInAnn();
        // With no cached sign-in client, signOut still clears an account left signed in from
        // before.
        ReflectionHelpers.setStaticField(GooglePlayServiceManager.class, "signInClient", null);
        assertTrue(GooglePlayServiceManager.signOut(signedOut::add));
        assertEquals(Arrays.asList(true, true), signedOut);
        assertNull(GoogleSignIn.getSignedInAccount());
    }

    @Test
    public void aSignInThatCannotStartLeavesTheNextOneFree() throws Exception
    {
        // With no activity, both sign-ins fail with status 10. The rest of the test shows that the
        // failed start leaves no login in progress, so the next interactive and silent sign-ins
        // both succeed.
        PlatformManager.activity = null;
        GooglePlayServiceManager.signIn(false, false, signInListener, null);
        GooglePlayServiceManager.silentSignIn(false, false, signInListener, null);
        assertTrue(events.get(0), events.get(0).startsWith("false 10 "));
        assertTrue(events.get(1), events.get(1).startsWith("false 10 "));

        PlatformManager.activity = engine.activity;
        signInAnn();
        GooglePlayServiceManager.signIn(false, false, signInListener, null);
        answerSignIn();
        GooglePlayServiceManager.silentSignIn(false, false, signInListener, null);
        assertEquals("108", answer(2).getString("id"));
        assertEquals("108", answer(3).getString("id"));
    }

    @Test
    public void gamesClientsReachTheGamesServiceAndShowTheirScreens() throws Exception
    {
        signInAnn();
        GooglePlayServiceManager.silentSignIn(true, false, signInListener, clients);

        achievements.unlock("first_win");
        // unlock and submitScore are recorded on Games.INSTANCE. Each show opens the games screen
        // from the engine activity for result, and the leaderboard screen carries its id.
        assertTrue(Games.INSTANCE.getUnlockedAchievements().contains("first_win"));
        achievements.show();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(engine.activity).getNextStartedActivityForResult().intent.getAction());

        leaderboards.submitScore("high_scores", 4200);
        assertEquals(Long.valueOf(4200), Games.INSTANCE.getScores().get("high_scores"));
        leaderboards.show("high_scores");
        assertEquals("high_scores", shadowOf(engine.activity).getNextStartedActivityForResult().intent.getStringExtra("leaderboardId"));
    }

    @Test
    public void initializeChoosesWhatTheAccountShows() throws Exception
    {
        GooglePlayServiceManager.initialize(false, false, false, false, "web-client", "android-client");
        signInAnn();
        GooglePlayServiceManager.silentSignIn(false, false, signInListener, null);

        JSONObject account = answer(0);
        // With the first four flags false, the reply drops email, id, display name and server auth
        // code, but keeps an id token for the web client.
        assertFalse(account.has("email"));
        assertFalse(account.has("id"));
        assertFalse(account.has("displayName"));
        assertFalse(account.has("serverAuthCode"));
        assertEquals("web-client", audienceOf(account.getString("idToken")));
    }

    @Test
    public void nullListenerIsRefusedAndQueuedRequestsAreAllAnswered() throws Exception
    {
        // A null listener is refused, and no activity is started.
        GooglePlayServiceManager.signIn(false, false, null, null);
        assertNull(shadowOf(engine.activity).getNextStartedActivity());

        signInAnn();
        GooglePlayServiceManager.signIn(false, false, signInListener, null);
        // While one interactive sign-in is open, a second is queued instead of starting another
        // activity. A single answer then replies to both, in order.
        GooglePlayServiceManager.signIn(true, false, signInListener, clients);
        Intent toSignIn = shadowOf(engine.activity).getNextStartedActivity();
        assertNull(shadowOf(engine.activity).getNextStartedActivity());
        Engine.answer(Engine.start(toSignIn));
        // The first request's options hold no games scope, so the queued Play Games request has no player.
        assertEquals(2, events.size());
        assertEquals("108", answer(0).getString("id"));
        assertEquals("false 0 Play Games is not available.", events.get(1));
    }
}
