/*
 * Adapts the gallery library's ImageLoader to Glide for local files. Each path becomes a file URI
 * that is sized to the requested width and height and drawn into a GFImageView. The Glide request
 * is stored on the view under a tag key, so Glide can find the earlier request for that view when
 * it is reused.
 */
package com.Evdalio.Fantaisie.Screen.Lock.Insurance.gellery_action;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import cn.finalteam.galleryfinal.ImageLoader;
import cn.finalteam.galleryfinal.widget.GFImageView;

import com.Evdalio.Fantaisie.Screen.Lock.Insurance.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.ImageViewTarget;

/**
 * GlideImageLoader 使用 Glide 显示本地图片
 */
public class GlideImageLoader implements ImageLoader {
    @Override
    public void displayImage(Activity activity, String path, final GFImageView imageView, Drawable defaultDrawable, int width, int height) {
        Glide.with(activity)
                .load("file://" + path)
                .placeholder(defaultDrawable)
                .error(defaultDrawable)
                .override(width, height)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(new ImageViewTarget<GlideDrawable>(imageView) {
                    @Override
                    protected void setResource(GlideDrawable resource) {
                        imageView.setImageDrawable(resource);
                    }

                    @Override
                    public void setRequest(Request request) {
                        // Keyed tag storage keeps the request apart from the view's untyped tag,
                        // and getRequest reads it back from the same key.
                        imageView.setTag(R.id.adapter_item_tag_key, request);
                    }

                    @Override
                    public Request getRequest() {
                        return (Request) imageView.getTag(R.id.adapter_item_tag_key);
                    }
                });
    }
    /**
     * Nothing is kept here to clear, since the load above skips Glide's memory cache.
     */
    @Override
    public void clearMemoryCache() {

    }
}
