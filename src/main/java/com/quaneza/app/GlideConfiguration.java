package com.quaneza.app;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
    @Override
    public final void a(GlideBuilder builder)
    {
        // Assigns the builder's format preference to PREFER_ARGB_8888.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
