/*
 * Exposes FirebaseAuth.getInstance() as a function usable as a lazy initializer.
 */
package com.dravemex.book2.screen.splash

import com.google.firebase.auth.FirebaseAuth

internal object FirebaseAuthProvider : () -> FirebaseAuth {

    override fun invoke(): FirebaseAuth {
        return FirebaseAuth.getInstance()
    }
}
