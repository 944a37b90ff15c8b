package com.syrerex.features.home.ui.templatelist

import android.view.View
import app.exception.FirebaseAuthException as AuthenticationException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import app.imageutil.fadeOut
import com.syrerex.editorphotoscamera.R

internal fun Task<AuthResult>.showLoadResult(fragment: TemplateListFragment) {
    // When the sign-in succeeded, the list is reloaded and the error layout fades out; otherwise an
    // AuthenticationException is reported.
    if (isSuccessful) {
        fragment.viewModelOf().refresh()
        fragment.view?.findViewById<View>(R.id.template_list_error_layout)?.let { it.fadeOut() }
    } else {
        fragment.onLoadError(AuthenticationException(Exception()))
    }
}
