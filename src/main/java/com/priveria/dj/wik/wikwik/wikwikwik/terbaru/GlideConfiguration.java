/*
 * Glide module that changes only the image decode format and registers no components.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

/**
 * Glide module that makes images decode with the PREFER_ARGB_8888 format.
 */

public class GlideConfiguration implements GlideModule {

    public GlideConfiguration() {
    }

    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        // ARGB_8888 uses four bytes per pixel, against RGB_565's two, trading memory for colour
        // depth and alpha.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
    }
}
