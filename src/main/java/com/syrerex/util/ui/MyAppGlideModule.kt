package com.syrerex.util.ui

import android.content.Context
import com.bumptech.glide.c_2
import com.bumptech.glide.g_2
import com.bumptech.glide.n.a_2
import com.google.firebase.storage.C
import d.d.a.a.a.a_2.a_3
import java.io.InputStream

class MyAppGlideModule : a_2() {

    override fun a(context: Context, glide: c_2, registry: g_2) {
        // Pairs the storage type C with InputStream and a_3 on the registry Glide passes in.
        registry.d(C::class.java, InputStream::class.java, a_3())
    }
}
