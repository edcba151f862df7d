package com.lanrano.google.play.service.games

/**
 * Implemented by the host: receives the games clients once a Play Games sign-in has succeeded.
 */
interface ClientCallback
{
    fun OnInitialized(achievementsApi: AchievementsApi, leaderboardsApi: LeaderboardsApi)
}
