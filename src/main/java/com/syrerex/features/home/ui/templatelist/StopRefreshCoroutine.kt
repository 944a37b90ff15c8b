/*
 * Waits 300 ms, then clears the swipe-refresh spinner; if the fragment has no view by then,
 * nothing happens.
 */
package com.syrerex.features.home.ui.templatelist

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.syrerex.editorphotoscamera.R
import kotlinx.coroutines.delay

// Hides the refresh indicator after a short delay
internal suspend fun stopRefresh(fragment: TemplateListFragment) {
    delay(300)
    fragment.view?.findViewById<SwipeRefreshLayout>(R.id.template_list_swipe_refresh_layout)
            ?.apply { isRefreshing = false }
}
