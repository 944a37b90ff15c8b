package com.syrerex.features.home.ui.templatelist;

import androidx.core.app.d_2;

import d.e.a.e.h.f_2;
import d.e.a.e.h.l_2;

public final class AuthCompleteListener implements f_2 {
    public final TemplateListFragment fragment;

    public AuthCompleteListener(TemplateListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void a(l_2 task) {
        // Passes the finished task and this fragment on to an AuthResultCoroutine.
        d_2.h(this.fragment).h(new AuthResultCoroutine(task, this.fragment, null));
    }
}
