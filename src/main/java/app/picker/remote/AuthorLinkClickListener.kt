/*
 * Starts a view intent for the link through itemView's context; the clicked view itself is not
 * used.
 */
package app.picker.remote

import android.content.Intent
import android.net.Uri
import android.view.View

/**
 * Opens the author's page in the browser.
 */
internal class AuthorLinkClickListener(private val link: String, private val itemView: View) : View.OnClickListener {
    override fun onClick(view: View) {
        itemView.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }
}
