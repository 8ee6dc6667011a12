/*
 * A Glide module that only adjusts global options: bitmaps are decoded with ARGB_8888 preferred,
 * and no extra components are registered.
 */
package com.Evdalio.Fantaisie.Screen.Lock.Insurance.gellery_action;

import android.content.Context;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * 配置Glide
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder glideBuilder) {
        // ARGB_8888 keeps full colour depth and an alpha channel at four bytes per pixel.
        glideBuilder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Nothing is registered here, so Glide keeps its default loaders.
     */
    @Override
    public void registerComponents(Context context, Glide registry) {

    }
}
