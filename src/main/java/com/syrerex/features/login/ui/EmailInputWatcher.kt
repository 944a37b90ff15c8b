/*
 * Text watcher for the email field that, after each edit, restyles the email login button and the
 * field's background according to whether the text is a valid email.
 */
package com.syrerex.features.login.ui

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.data.isValidEmail
import com.syrerex.shared.ui.PhotoRoomButton

class EmailInputWatcher(private val activity: LoginActivity) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        // Null text goes straight to isValidEmail, and both views are looked up on every change,
        // so the activity's layout must contain both ids.
        val isValid = isValidEmail(s?.toString())
        val loginButton = activity.findViewById<PhotoRoomButton>(R.id.login_with_email)

        loginButton.setRounded(isValid)

        val background = if (isValid) {
            R.drawable.edit_text_valid_background_rounded_20
        } else {
            R.drawable.edit_text_background_rounded_20
        }
        activity.findViewById<AppCompatEditText>(R.id.login_email_address)
            .setBackgroundResource(background)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
