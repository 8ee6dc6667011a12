package com.Evdalio.Fantaisie.Screen.Lock.Insurance.gellery_action;

import cn.finalteam.galleryfinal.f;

import com.d.a.t;

public class GlidePauseOnScrollListener  extends f {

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
        t.a(getActivity()).b(getActivity());
    }

    @Override
    public void pause() {
        t.a(getActivity()).a((Object) getActivity());
    }
}
