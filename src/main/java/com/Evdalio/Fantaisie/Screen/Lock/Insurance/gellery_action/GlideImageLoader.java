package com.Evdalio.Fantaisie.Screen.Lock.Insurance.gellery_action;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import cn.finalteam.galleryfinal.e;
import cn.finalteam.galleryfinal.widget.GFImageView;

import com.Evdalio.Fantaisie.Screen.Lock.Insurance.R;
import com.bumptech.glide.e_2;
import com.bumptech.glide.g.b_2;
import com.bumptech.glide.load.resource.a.b;

/**
 * GlideImageLoader 使用 Glide 显示本地图片
 */
public class GlideImageLoader implements e {
    @Override
    public void displayImage(Activity activity, String path, final GFImageView imageView, Drawable defaultDrawable, int width, int height) {
        e_2.a(activity)
                .a("file://" + path)
                .a(defaultDrawable)
                .b(defaultDrawable)
                .a(width, height)
                .a(com.bumptech.glide.load.b.b_2.NONE)
                .a(true)
                .a(new com.bumptech.glide.g.b.e<b>(imageView) {
                    @Override
                    protected void setResource(b resource) {
                        imageView.setImageDrawable(resource);
                    }

                    @Override
                    public void setRequest(b_2 request) {
                        // The request is kept under R.id.adapter_item_tag_key, not the plain view
                        // tag, so the view's own tag stays free for other use.
                        imageView.setTag(R.id.adapter_item_tag_key, request);
                    }

                    @Override
                    public b_2 getRequest() {
                        // Reads the same key that setRequest writes, so the two must change
                        // together.
                        return (b_2) imageView.getTag(R.id.adapter_item_tag_key);
                    }
                });
    }
    @Override
    public void clearMemoryCache() {

    }
}
