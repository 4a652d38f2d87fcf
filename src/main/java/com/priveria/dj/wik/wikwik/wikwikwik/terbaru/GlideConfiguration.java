package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide module that makes images decode with the PREFER_ARGB_8888 format.
 */

public class GlideConfiguration implements a {

    public GlideConfiguration() {
    }

    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
