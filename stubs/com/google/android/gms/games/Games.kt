// Stand-in for the games API of Google Play services. The player comes from the signed-in account
// when the app was granted the games scope; unlocked achievements and submitted scores are kept
// here as given.
package com.google.android.gms.games

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task

object Games
{
    const val SCOPE_GAMES_LITE = "https://www.googleapis.com/auth/games_lite"

    val unlockedAchievements = LinkedHashSet<String>()
    val scores = HashMap<String, Long>()

    fun getGamesClient(context: Context, account: GoogleSignInAccount) = GamesClient()
    fun getPlayersClient(activity: Activity, account: GoogleSignInAccount) = PlayersClient(account)
    fun getAchievementsClient(activity: Activity, account: GoogleSignInAccount) = AchievementsClient()
    fun getLeaderboardsClient(activity: Activity, account: GoogleSignInAccount) = LeaderboardsClient()
}

class Player(val playerId: String, val displayName: String?, val iconImageUri: Uri?)

class GamesClient
{
    private var popupView: View? = null

    fun setViewForPopups(view: View)
    {
        // The view is kept, but no popup is ever shown over it, unlike Play Games, which shows its
        // unlock popups there.
        popupView = view
    }
}

class PlayersClient(private val account: GoogleSignInAccount)
{
    val currentPlayer: Task<Player>
        get()
        {
            val signedIn = GoogleSignIn.signedInAccount
            if (signedIn == null || Games.SCOPE_GAMES_LITE !in account.grantedScopes)
                return Task(null, ApiException(CommonStatusCodes.SIGN_IN_REQUIRED))
            return Task(Player("g" + signedIn.id, signedIn.displayName, signedIn.photoUrl))
        }
}

class AchievementsClient
{
    fun unlock(id: String)
    {
        Games.unlockedAchievements.add(id)
    }

    val achievementsIntent: Task<Intent>
        get() = Task(Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"))
}

class LeaderboardsClient
{
    fun submitScore(leaderboardId: String, score: Long)
    {
        // Keeps the last score given, even a lower one, where Play Games keeps each player's best
        // score.
        Games.scores[leaderboardId] = score
    }

    fun getLeaderboardIntent(leaderboardId: String): Task<Intent> =
        Task(Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId))
}
