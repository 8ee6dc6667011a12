package com.Evdalio.Fantaisie.Screen.Lock.Insurance.gellery_action;

import android.content.Context;

import com.bumptech.glide.e.a_2;
import com.bumptech.glide.e_2;
import com.bumptech.glide.f_2;

/**
 * 配置Glide
 */
public class GlideConfiguration implements a_2 {
    @Override
    public void applyOptions(Context context, f_2 glideBuilder) {
        // The builder gets PREFER_ARGB_8888, and ARGB_8888 takes four bytes per pixel, so gallery
        // images use more memory.
        glideBuilder.a(com.bumptech.glide.load.a_2.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, e_2 registry) {

    }
}
