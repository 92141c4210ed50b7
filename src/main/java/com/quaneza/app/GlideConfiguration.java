/*
 * A Glide module that sets global decode options when Glide is built.
 */
package com.quaneza.app;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
    /**
     * Decoding prefers full 32-bit color with alpha.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // Sets the builder's format preference to PREFER_ARGB_8888.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Registers nothing, so Glide keeps its default components.
     */
    @Override
    public final void registerComponents(Context context, Glide glide)
    {
    }
}
