package com.velvevia.lagupeterpan.lengkapoffline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 favours full-colour bitmaps with alpha over smaller 16-bit formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
