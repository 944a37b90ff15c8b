/*
 * Hands a finished Firebase sign-in task back to the template list fragment.
 * RetryAuthClickListener registers it on signInAnonymously, and onComplete forwards the task to
 * showLoadResult from inside the fragment's lifecycle scope.
 */
package com.syrerex.features.home.ui.templatelist;

import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;

public final class AuthCompleteListener implements OnCompleteListener<AuthResult> {
    public final TemplateListFragment fragment;

    public AuthCompleteListener(TemplateListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onComplete(Task<AuthResult> task) {
        // Passes the finished task and this fragment on to showLoadResult once the fragment is started.
        TemplateListFragment fragment = this.fragment;
        // launchWhenStarted suspends the block until the fragment is at least STARTED. A task that
        // completes while the fragment is stopped is handled once it is visible again, and the
        // block is cancelled if the fragment is destroyed.
        LifecycleOwnerKt.getLifecycleScope(fragment).launchWhenStarted((scope, continuation) -> {
            ShowErrorCoroutineKt.showLoadResult(task, fragment);
            return kotlin.Unit.INSTANCE;
        });
    }
}
