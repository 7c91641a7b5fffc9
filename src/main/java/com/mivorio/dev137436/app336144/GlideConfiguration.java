package com.mivorio.dev137436.app336144;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Global Glide options for this app.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(final f_2 builder) {
        // Decodes images as 32-bit ARGB, trading memory for full colour and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
