package com.syrerex.features.home.ui.templatelist

import android.view.View
import app.common.data.error.AuthenticationException
import app.imageutil.fadeOut
import com.syrerex.editorphotoscamera.R

internal fun d.e.a.e.h.l_2<com.google.firebase.auth.d_2>.showLoadResult(fragment: TemplateListFragment) {
    // When r() returns true, the list is reloaded and the error layout fades out; otherwise an
    // AuthenticationException is reported.
    if (r()) {
        fragment.viewModelOf().refresh()
        fragment.view?.findViewById<View>(R.id.template_list_error_layout)?.let { it.fadeOut() }
    } else {
        fragment.onLoadError(AuthenticationException(Exception()))
    }
}
