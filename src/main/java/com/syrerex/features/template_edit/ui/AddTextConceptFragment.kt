/*
 * A full-screen dialog that collects one line of text, prefilled from its arguments, and hands it
 * to a callback. onViewCreated fills the field, puts the cursor at the end and wires the backdrop
 * and confirm button, and onStart sizes the window and posts the keyboard request. Both click
 * paths end in submitText, which passes non-empty text to the callback, hides the keyboard and
 * dismisses. The callback must be set through setValidateCallback before the user submits, or the
 * text is dropped while the dialog still closes.
 */
package com.syrerex.features.template_edit.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.syrerex.editorphotoscamera.R

/**
 * Bundle key that newInstance writes the prefill text under and onViewCreated reads back.
 */
const val ARGUMENT_DEFAULT_TEXT = "ARGUMENT_DEFAULT_TEXT"

class AddTextConceptFragment : AppCompatDialogFragment() {

    /**
     * When this is null, submitText still hides the keyboard and dismisses but delivers nothing.
     */
    private var validateCallback: ((String) -> Unit)? = null
    private var inputMethodManager: InputMethodManager? = null

    private fun onRootClick(view: View) {
        submitText()
    }

    private fun focusEditText() {
        view?.findViewById<AppCompatEditText>(R.id.add_text_concept_edit_text)!!.requestFocus()
        inputMethodManager?.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    private fun onValidateClick(view: View) {
        submitText()
    }

    private fun submitText() {
        val text = view?.findViewById<AppCompatEditText>(R.id.add_text_concept_edit_text)!!.text.toString()
        // Empty input skips the callback, so confirming a cleared field only closes the dialog.
        if (text.isNotEmpty()) {
            validateCallback?.invoke(text)
        }

        // Hiding happens before dismiss, while the edit text is still attached and its window
        // token is valid.
        inputMethodManager?.hideSoftInputFromWindow(view?.findViewById<AppCompatEditText>(R.id.add_text_concept_edit_text)!!.windowToken, 0)

        dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.add_text_concept_dialog, container, false)

    override fun onStart() {
        super.onStart()

        requireDialog().window?.apply {
            setBackgroundDrawableResource(R.color.transparent_black)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

            // Window has no isCancelable, so inside apply this sets the fragment's own
            // DialogFragment flag.
            isCancelable = true
        }

        // Posted so the focus and keyboard request run after the view is attached and laid out.
        view?.findViewById<AppCompatEditText>(R.id.add_text_concept_edit_text)!!.post { focusEditText() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing argument falls back to an empty field.
        this.view?.findViewById<AppCompatEditText>(R.id.add_text_concept_edit_text)!!.setText(arguments?.getString(ARGUMENT_DEFAULT_TEXT, ""))
        // Places the cursor after the prefill; for "Hello" the selection is 5.
        this.view?.findViewById<AppCompatEditText>(R.id.add_text_concept_edit_text)!!.setSelection(this.view?.findViewById<AppCompatEditText>(R.id.add_text_concept_edit_text)!!.text?.length ?: 0)

        inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

        // Tapping the backdrop submits rather than cancels.
        this.view?.findViewById<ConstraintLayout>(R.id.root_view)!!.setOnClickListener { onRootClick(it) }

        this.view?.findViewById<FloatingActionButton>(R.id.add_text_concept_validate_button)!!.setOnClickListener { onValidateClick(it) }
    }

    fun setValidateCallback(addTextValidateCallback: (String) -> Unit) {
        validateCallback = addTextValidateCallback
    }

    /**
     * Uses the class simple name as the fragment tag.
     */
    fun show(manager: FragmentManager) {
        super.show(manager, TAG)
    }

    companion object {
        private val TAG = AddTextConceptFragment::class.java.simpleName

        /**
         * Keeping the text in arguments lets it survive fragment recreation.
         */
        fun newInstance(defaultText: String): AddTextConceptFragment {
            val fragment = AddTextConceptFragment()

            fragment.arguments = bundleOf(ARGUMENT_DEFAULT_TEXT to defaultText)

            return fragment
        }
    }
}
