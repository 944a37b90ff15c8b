/*
 * Bottom sheet that offers a sign-in or logout row, a terms-of-use row and a privacy-policy row,
 * each wired to a callback the host sets. The host must assign loggedIn and the callbacks before
 * the view is created, because onViewCreated reads loggedIn only once to choose the sign-in row's
 * label. Each click runs its callback, if one is set, and then dismisses the sheet.
 */
package com.syrerex.features.upsell.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.syrerex.editorphotoscamera.R

class HelpBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * Read only in onViewCreated, so changing it after the view exists does not relabel the row.
     */
    var loggedIn: Boolean = false
    /**
     * Any of these callbacks may stay null, and a click then only dismisses the sheet.
     */
    var onSignInClick: (() -> Unit)? = null
    var onTermsClick: (() -> Unit)? = null
    var onPrivacyClick: (() -> Unit)? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.upsell_help_bottom_sheet_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A logged-in user sees a logout label, and otherwise the same row offers to restore
        // purchases.
        if (loggedIn) {
            requireView().findViewById<AppCompatTextView>(R.id.help_sign_in)
                .setText(R.string.upsell_logout)
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.help_sign_in)
                .setText(R.string.upsell_restore_purchase)
        }

        requireView().findViewById<AppCompatTextView>(R.id.help_sign_in).setOnClickListener {
            onClickSignIn()
        }

        requireView().findViewById<AppCompatTextView>(R.id.help_terms_of_use).setOnClickListener {
            onClickTerms()
        }

        requireView().findViewById<AppCompatTextView>(R.id.help_privacy_policy)
            .setOnClickListener {
                onClickPrivacy()
            }

    }

    private fun onClickSignIn() {
        onSignInClick?.invoke()
        dismiss()
    }

    private fun onClickTerms() {
        onTermsClick?.invoke()
        dismiss()
    }

    private fun onClickPrivacy() {
        onPrivacyClick?.invoke()
        dismiss()
    }

}
