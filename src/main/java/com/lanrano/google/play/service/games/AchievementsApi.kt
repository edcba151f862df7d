/*
 * Holds the Play Games achievements client for one signed-in account, made once per instance, and
 * opens its screen from the given activity.
 */
package com.lanrano.google.play.service.games

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.games.Games

/**
 * The game's way to its achievements.
 */
class AchievementsApi(private val activity: Activity, account: GoogleSignInAccount)
{
    companion object
    {
        private const val RC_ACHIEVEMENT_UI = 7202
    }

    private val client = Games.getAchievementsClient(activity, account)

    fun unlock(achievementId: String)
    {
        client.unlock(achievementId)
    }

    fun show()
    {
        // If fetching the intent fails, nothing opens and the caller is not told.
        client.achievementsIntent.addOnCompleteListener { task ->
            if (task.isSuccessful) activity.startActivityForResult(task.result, RC_ACHIEVEMENT_UI)
        }
    }
}
