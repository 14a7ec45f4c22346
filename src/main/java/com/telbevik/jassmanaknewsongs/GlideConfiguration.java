package com.telbevik.jassmanaknewsongs;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override public final void a(GlideBuilder builder) {
        // Bitmaps decode with a full 8-bit alpha channel and colour depth.
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
