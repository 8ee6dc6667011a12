package com.Evdalio.Fantaisie.Screen.Lock.Insurance.gellery_action;

import cn.finalteam.galleryfinal.PauseOnScrollListener;

import com.squareup.picasso.Picasso;

public class GlidePauseOnScrollListener  extends PauseOnScrollListener {

    /**
     * Constructor
     *
     * @param pauseOnScroll Whether pause requests while scrolling.
     * @param pauseOnFling Whether pause requests while fling.
     */
    public GlidePauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling) {
        super(pauseOnScroll, pauseOnFling);
    }

    @Override
    public void resume() {
        // Both calls use getActivity() as the key, so pause and resume must pass the same object.
        Picasso.with(getActivity()).resumeTag(getActivity());
    }

    @Override
    public void pause() {
        Picasso.with(getActivity()).pauseTag(getActivity());
    }
}
