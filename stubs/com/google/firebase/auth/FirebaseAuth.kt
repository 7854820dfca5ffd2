// Stand-in for Firebase Authentication's e-mail link sign-in, a sign-in service that can't be had here:
// a well-formed mail "gets" its sign-in link (printed and kept so that a run can open it), a malformed one fails.
package com.google.firebase.auth

import android.net.Uri
import android.util.Patterns

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {

    val sentLinks = mutableListOf<String>()

    fun sendSignInLinkToEmail(email: String, settings: ActionCodeSettings): Task<Void> {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return Tasks.forException(IllegalArgumentException("The email address is badly formatted."))
        }
        val link = Uri.parse(settings.url).buildUpon().appendQueryParameter("mail", email).build().toString()
        println("Sign-in link for $email: $link")
        sentLinks.add(link)
        return Tasks.forResult(null)
    }

    /**
     * True only for links this stub produced in this process, whereas Firebase judges a link by
     * its form and parameters.
     */
    fun isSignInWithEmailLink(link: String): Boolean = link in sentLinks

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
