// Stand-in for Google Sign-In of Google Play services. No account is signed in until a test's own
// call sets GoogleSignIn.signedInAccount; the sign-in screen answers with that account, or as
// cancelled when there is none; sign-out forgets it. The app sees the account as its options ask.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import org.json.JSONObject
import java.io.Serializable
import java.util.UUID

class GoogleSignInAccount(
    val id: String?,
    val email: String?,
    val displayName: String?,
    val givenName: String?,
    val familyName: String?,
    internal val photo: String?,
    val idToken: String? = null,
    val serverAuthCode: String? = null,
    val grantedScopes: Set<String> = emptySet(),
) : Serializable
{
    val photoUrl: Uri?
        get() = photo?.let { Uri.parse(it) }
}

class GoogleSignInOptions private constructor(
    private val idTokenClientId: String?,
    private val email: Boolean,
    private val id: Boolean,
    private val profile: Boolean,
    private val scopes: Set<String>,
    private val authCodeClientId: String?,
) : Serializable
{
    companion object
    {
        /** The user's id and basic profile. */
        @JvmField
        val DEFAULT_SIGN_IN = Builder().requestId().requestProfile().build()
    }

    class Builder
    {
        private var idTokenClientId: String? = null
        private var email = false
        private var id = false
        private var profile = false
        private val scopes = HashSet<String>()
        private var authCodeClientId: String? = null

        fun requestIdToken(serverClientId: String) = apply { idTokenClientId = serverClientId }
        fun requestEmail() = apply { email = true }
        fun requestId() = apply { id = true }
        fun requestProfile() = apply { profile = true }
        fun requestScopes(scope: Scope) = apply { scopes.add(scope.scopeUri) }
        fun requestServerAuthCode(serverClientId: String, forceCodeForRefreshToken: Boolean) = apply { authCodeClientId = serverClientId }
        fun build() = GoogleSignInOptions(idTokenClientId, email, id, profile, HashSet(scopes), authCodeClientId)
    }

    /**
     * The account as these options let the app see it: an id token for its client id (an
     * unsigned JWT), a one-time server auth code when asked for, and the scopes asked for.
     */
    internal fun grant(account: GoogleSignInAccount): GoogleSignInAccount
    {
        val token = idTokenClientId?.let {
            val claims = JSONObject().put("aud", it).put("sub", account.id).put("email", account.email)
            encode("{\"alg\":\"none\"}") + "." + encode(claims.toString()) + "."
        }
        return GoogleSignInAccount(
            if (id) account.id else null,
            if (email) account.email else null,
            if (profile) account.displayName else null,
            if (profile) account.givenName else null,
            if (profile) account.familyName else null,
            if (profile) account.photo else null,
            token,
            authCodeClientId?.let { "$it/" + UUID.randomUUID() },
            scopes)
    }

    private fun encode(text: String) = Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}

object GoogleSignIn
{
    /**
     * The account signed in on this device, as a test's own call gives it.
     */
    @JvmStatic
    var signedInAccount: GoogleSignInAccount? = null

    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(activity, options)

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount>
    {
        val account = data?.getSerializableExtra("account") as GoogleSignInAccount?
        return if (account != null) Task(account) else Task(null, ApiException(CommonStatusCodes.CANCELED))
    }
}

class GoogleSignInClient(private val activity: Activity, private val options: GoogleSignInOptions)
{
    fun getSignInIntent(): Intent = Intent(activity, SignInActivity::class.java).putExtra("options", options)

    fun silentSignIn(): Task<GoogleSignInAccount>
    {
        val account = GoogleSignIn.signedInAccount ?: return Task(null, ApiException(CommonStatusCodes.SIGN_IN_REQUIRED))
        return Task(options.grant(account))
    }

    fun signOut(): Task<Void>
    {
        GoogleSignIn.signedInAccount = null
        return Task(null)
    }
}

/**
 * The sign-in screen: it answers with the signed-in account, or as cancelled when there is none.
 */
class SignInActivity : Activity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        val options = intent.getSerializableExtra("options") as GoogleSignInOptions
        GoogleSignIn.signedInAccount?.let { setResult(RESULT_OK, Intent().putExtra("account", options.grant(it))) }
        finish()
    }
}
