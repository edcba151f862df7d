/*
 * Runs Google sign-in and sign-out for callers that may ask at the same time. Each sign-in request
 * is wrapped in a context and queued. Only the request that finds no flow running builds options
 * and starts one: interactive sign-in hands the client's intent to GoogleSignInActivity, and
 * silent sign-in listens on a task. onLoginResult then answers every queued request with that
 * single outcome and clears the flag. Results are sent as JSON, built either through the Play
 * Games player lookup or straight from the account; initialize must run before any sign-in call.
 */
package com.lanrano.google.play.service

import android.content.Context
import android.content.Intent
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.games.Games
import com.google.android.gms.games.Player
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.lanrano.android.Common.Debug
import com.lanrano.android.Common.Platform.PlatformManager
import com.lanrano.google.play.service.LogPackageName as TAG
import com.lanrano.google.play.service.games.AchievementsApi
import com.lanrano.google.play.service.games.ClientCallback
import com.lanrano.google.play.service.games.LeaderboardsApi
import org.json.JSONObject
import java.util.LinkedList
import java.util.Queue
import kotlin.jvm.JvmStatic

class GooglePlayServiceManager {

    companion object {
        /**
         * Non-null while a sign-out is in flight, which makes signOut refuse a second call.
         */
        internal var logoutEventListener : IGooglePlayServiceSignOutEvent? = null
        /**
         * Read by makeSignInOption; if initialize was never called, that read throws, and the
         * sign-in call's catch reports the failure.
         */
        internal lateinit var config : GooglePlayServiceConfig

        /**
         * Rebuilt for each started flow, so signOut uses whichever client was built last.
         */
        private lateinit var signInClient : GoogleSignInClient
        // Pending sign-in requests; all of them are answered when the running login finishes.
        private val signInContexts : Queue<GooglePlayServiceSignInContext> = LinkedList()
        /**
         * Set by the first enqueue and cleared when onLoginResult drains the queue or
         * takeBackUnstarted undoes a failed start; always read and written under the
         * signInContexts lock.
         */
        private var startedInLoginProcess : Boolean = false

        @JvmStatic
        fun initialize(requestUserId : Boolean, requestEmail : Boolean, requestProfile : Boolean, showGooglePlayGamesWelcomePopup : Boolean, webClientId : String, androidGoogleClientId : String) {
            // makeSignInOption later uses webClientId for the ID token and androidGoogleClientId
            // for the server auth code.
            config = GooglePlayServiceConfig(requestUserId, requestEmail, requestProfile, showGooglePlayGamesWelcomePopup, androidGoogleClientId, webClientId)
            Debug.Log(TAG, "Config: " + config)
        }

        /**
         * Interactive sign-in. A null signInEventListener throws into the catch, but then nobody
         * is notified because the listener is null. Other failures are reported as
         * onComplete(false, 10, message).
         */
        @JvmStatic
        fun signIn(useGooglePlayGames : Boolean, requestServerAuthCode : Boolean, signInEventListener : IGooglePlayServiceSignInEvent?, socialClientEventListener : ClientCallback?) {
            var signInContext : GooglePlayServiceSignInContext? = null
            try {
                if (signInEventListener == null) {
                    throw Exception("signInEventListener is null")
                }

                if (socialClientEventListener == null) {
                    Debug.Log(TAG, "achievementsEventListener is null")
                }

                // Built before enqueue so the catch can take the same instance back out of the
                // queue.
                signInContext = GooglePlayServiceSignInContext(useGooglePlayGames, requestServerAuthCode, signInEventListener, socialClientEventListener)

                val startsFlow = enqueue(signInContext)

                // When false, this request only waits in the queue and its option arguments are
                // not used. For example, a call with useGooglePlayGames=true that joins a flow
                // started with false gets the account from the other options, and is still routed
                // by its own flag in onLoginResult.
                if (startsFlow) {
                    val signInOption = makeSignInOption(useGooglePlayGames, requestServerAuthCode)

                    // A null main activity throws here after enqueue; the catch then clears the
                    // flag so the next call can start a flow.
                    signInClient = GoogleSignIn.getClient(PlatformManager.getMainActivity()!!, signInOption)

                    val googleSignInIntent = Intent(PlatformManager.activity, GoogleSignInActivity::class.java)

                    // The helper activity receives the client's sign-in intent under this extra
                    // key.
                    googleSignInIntent.putExtra("google_play_service_signin_intent", signInClient.getSignInIntent())
                    PlatformManager.activity!!.startActivity(googleSignInIntent)
                }
            }
            catch (exception : Exception) {
                Debug.Log(TAG, exception.localizedMessage)
                takeBackUnstarted(signInContext)
                signInEventListener?.onComplete(false, 10, exception.localizedMessage)
            }
        }

        /**
         * Returns false without acting while a previous sign-out has not completed. A null
         * listener is allowed: the sign-out still runs, and only the callback is skipped.
         */
        @JvmStatic
        fun signOut(listener : IGooglePlayServiceSignOutEvent?) : Boolean {
            if (logoutEventListener != null ) {
                return false
            }

            if (listener == null) {
                Debug.Log(TAG, "listener is null")
            }

            // With no sign-in call yet in this process, a client is made to sign out the account
            // that an earlier run left signed in.
            if (!::signInClient.isInitialized) {
                signInClient = GoogleSignIn.getClient(PlatformManager.getMainActivity()!!, GoogleSignInOptions.DEFAULT_SIGN_IN)
            }

            logoutEventListener = listener

            // The listener is cleared before it is invoked, so the callback may call signOut again
            // and be accepted.
            signInClient.signOut().addOnCompleteListener { task ->
                val eventListener = logoutEventListener
                logoutEventListener = null
                eventListener?.onComplete(task.isSuccessful)
            }

            return true
        }

        /**
         * Same queuing and failure handling as signIn, but no activity is launched; the silent
         * task's outcome goes straight to onLoginResult.
         */
        @JvmStatic
        fun silentSignIn(useGooglePlayGames : Boolean, requestServerAuthCode : Boolean, signInEventListener : IGooglePlayServiceSignInEvent?, socialClientEventListener : ClientCallback?) {
            var signInContext : GooglePlayServiceSignInContext? = null
            try {
                if (signInEventListener == null) {
                    throw Exception("signInEventListener is null")
                }

                if (socialClientEventListener == null) {
                    Debug.Log(TAG, "achievementsEventListener is null")
                }

                signInContext = GooglePlayServiceSignInContext(useGooglePlayGames, requestServerAuthCode, signInEventListener, socialClientEventListener)

                val startsFlow = enqueue(signInContext)

                if (startsFlow) {
                    val signInOption = makeSignInOption(useGooglePlayGames, requestServerAuthCode)

                    signInClient = GoogleSignIn.getClient(PlatformManager.getMainActivity()!!, signInOption)

                    val signInTask = signInClient.silentSignIn()

                    signInTask.addOnCompleteListener {
                        // Only success or failure is kept; the task's own exception and status
                        // detail are dropped and replaced by ERROR.
                        val statusCode = if (signInTask.isSuccessful) { CommonStatusCodes.SUCCESS } else { CommonStatusCodes.ERROR }
                        val account = if (signInTask.isSuccessful) { it.result } else { null }

                        onLoginResult(statusCode, account)
                    }
                }
            }
            catch (exception : Exception) {
                Debug.Log(TAG, exception.localizedMessage)
                takeBackUnstarted(signInContext)
                signInEventListener?.onComplete(false, 10, exception.localizedMessage)
            }
        }
        
        /**
         * Answers every queued request with one outcome while holding the queue lock, so a
         * concurrent enqueue waits and then starts a new flow. For example, with three contexts
         * queued and statusCode ERROR, each listener gets onComplete(false, ERROR, its status
         * string). A failure for one context is logged and the loop moves on.
         */
        fun onLoginResult(statusCode : Int, account : GoogleSignInAccount?) {
            synchronized (signInContexts) {
                while (signInContexts.size > 0) {
                    try {
                        // Never null, because size was checked under the same lock.
                        val signInContext = signInContexts.poll()

                        // The throw is caught just below, so a context without a listener is
                        // dropped after a log line.
                        if (signInContext.eventListener == null) {
                            throw Exception("onLoginResult eventListener is null")
                        }

                        if (statusCode != CommonStatusCodes.SUCCESS) {
                            signInContext.eventListener.onComplete(false, statusCode, CommonStatusCodes.getStatusCodeString(statusCode))
                            continue
                        }

                        if (account == null) {
                            signInContext.eventListener.onComplete(false, statusCode, "user account is null")
                            continue
                        }

                        if (signInContext.useGooglePlayGames) {
                            onGooglePlayGamesSignInResult(statusCode, account, signInContext)
                        }
                        else {
                            onGoogleSignInResult(statusCode, account, signInContext)
                        }
                    }
                    catch (exception : Exception) {
                        Debug.Log(TAG, exception.localizedMessage)
                    }
                }

                // Cleared only after the queue is empty. On the Play Games path the listener is
                // called later, from the player task, after this flag is already false.
                startedInLoginProcess = false
            }
        }

        /**
         * Queues the request and tells whether it starts a flow. The flag is checked and set under
         * the queue's lock, so a request is either drained by the running flow or starts the next one.
         */
        private fun enqueue(signInContext : GooglePlayServiceSignInContext) : Boolean {
            synchronized (signInContexts) {
                signInContexts.offer(signInContext)
                val idle = startedInLoginProcess == false
                startedInLoginProcess = true
                return idle
            }
        }

        /**
         * A request still queued when its call failed is the one whose flow failed to start:
         * it is taken back and the flag cleared, so the next call starts a flow.
         */
        private fun takeBackUnstarted(signInContext : GooglePlayServiceSignInContext?) {
            synchronized (signInContexts) {
                if (signInContext != null && signInContexts.remove(signInContext)) {
                    startedInLoginProcess = false
                }
            }
        }

        /**
         * Gives the Games client the view used to anchor its popups.
         */
        internal fun showWelcomePopup(context : Context, account : GoogleSignInAccount, view : View) {
            Games.getGamesClient(context, account).setViewForPopups(view)
        }

        /**
         * Always asks for an ID token. Play Games adds the games_lite scope, and the server auth
         * code is requested with forceCodeForRefreshToken set to false.
         */
        private fun makeSignInOption(useGooglePlayGames : Boolean, requestServerAuthCode : Boolean) : GoogleSignInOptions {
            var signInOptionBuilder = GoogleSignInOptions.Builder().requestIdToken(config.webClientId)

            if (config.requestEmail) {
                signInOptionBuilder = signInOptionBuilder.requestEmail()
            }

            if (config.requestUserId) {
                signInOptionBuilder = signInOptionBuilder.requestId()
            }

            if (config.requestProfile) {
                signInOptionBuilder = signInOptionBuilder.requestProfile()
            }

            if (useGooglePlayGames) {
                signInOptionBuilder = signInOptionBuilder.requestScopes(Scope("https://www.googleapis.com/auth/games_lite"))
            }

            if (requestServerAuthCode) {
                signInOptionBuilder = signInOptionBuilder.requestServerAuthCode(config.androidGoogleClientId, false)
            }

            return signInOptionBuilder.build();
        }

        /**
         * Asynchronous: the listener is not called until the current player lookup completes. The
         * social client listener receives the achievements and leaderboards wrappers before the
         * JSON is delivered.
         */
        private fun onGooglePlayGamesSignInResult(statusCode : Int, account : GoogleSignInAccount, signInContext : GooglePlayServiceSignInContext) {
            val playerClient = Games.getPlayersClient(PlatformManager.activity!!, account)
            val eventListener = signInContext.eventListener

            eventListener?.let {
                playerClient.currentPlayer.addOnCompleteListener(object : OnCompleteListener<Player> {
                    override fun onComplete(task: Task<Player>) {
                        if (task.isSuccessful) {
                            val player = task.result!!

                            signInContext.socialClientEventListener?.let{
                                val achievementClient = AchievementsApi(PlatformManager.activity!!, account)
                                val leaderboardClient = LeaderboardsApi(PlatformManager.activity!!, account)

                                it.OnInitialized(achievementClient, leaderboardClient)
                            }

                            // As with photoUrl, org.json drops any key whose value is null. For
                            // example, serverAuthCode is absent when requestServerAuthCode was
                            // false.
                            val jsonObject = JSONObject()
                            jsonObject.put("email", account.email)
                            jsonObject.put("id", account.id)
                            jsonObject.put("displayName", player.displayName)
                            jsonObject.put("idToken", account.idToken)
                            jsonObject.put("familyName", account.familyName)
                            jsonObject.put("givenName", account.givenName)
                            // The Play Games path uses the player icon here, while the plain
                            // Google path uses the account photo. A null Uri leaves the key out.
                            jsonObject.put("photoUrl", player.iconImageUri?.toString())
                            jsonObject.put("serverAuthCode", account.serverAuthCode)
                            jsonObject.put("playerId", player.playerId)

                            val resultMessage = jsonObject.toString()

                            eventListener.onComplete(true, statusCode, resultMessage)

                            // The popup is set up only after the listener has been told of
                            // success.
                            if (config.showGooglePlayGamesWelcomePopup) {
                                val activity = PlatformManager.activity!!;
                                showWelcomePopup(activity, account, activity.getWindow().getDecorView())
                            }
                        }
                        else {
                            // The reported statusCode is the sign-in's SUCCESS value even though
                            // the result is false.
                            eventListener.onComplete(false, statusCode, "Play Games is not available.")
                        }
                    }
                })
            }

        }

        /**
         * Synchronous counterpart with no player lookup, so the JSON has no playerId, and
         * displayName and photoUrl come from the account.
         */
        private fun onGoogleSignInResult(statusCode : Int, account : GoogleSignInAccount, signInContext : GooglePlayServiceSignInContext) {
            val eventListener = signInContext.eventListener
            eventListener?.let {

                val jsonObject = JSONObject()
                jsonObject.put("email", account.email)
                jsonObject.put("id", account.id)
                jsonObject.put("displayName", account.displayName)
                jsonObject.put("idToken", account.idToken)
                jsonObject.put("familyName", account.familyName)
                jsonObject.put("givenName", account.givenName)
                jsonObject.put("photoUrl", account.photoUrl?.toString())
                jsonObject.put("serverAuthCode", account.serverAuthCode)

                val resultMessage = jsonObject.toString()

                eventListener.onComplete(true, statusCode, resultMessage)
            }
        }
    }
}
