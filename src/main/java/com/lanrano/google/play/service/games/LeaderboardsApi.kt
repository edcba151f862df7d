/*
 * Holds the Play Games leaderboards client for one signed-in account, made once per instance, and
 * posts scores to or opens the screen of a leaderboard by id.
 */
package com.lanrano.google.play.service.games

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.games.Games

/**
 * The game's way to its leaderboards.
 */
class LeaderboardsApi(private val activity: Activity, account: GoogleSignInAccount)
{
    companion object
    {
        private const val RC_LEADERBOARD_UI = 7203
    }

    private val client = Games.getLeaderboardsClient(activity, account)

    fun submitScore(leaderboardId: String, score: Long)
    {
        client.submitScore(leaderboardId, score)
    }

    fun show(leaderboardId: String)
    {
        // If fetching the intent fails, nothing opens and the caller is not told.
        client.getLeaderboardIntent(leaderboardId).addOnCompleteListener { task ->
            if (task.isSuccessful) activity.startActivityForResult(task.result, RC_LEADERBOARD_UI)
        }
    }
}
