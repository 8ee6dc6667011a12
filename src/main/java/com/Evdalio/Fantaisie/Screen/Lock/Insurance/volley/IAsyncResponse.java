package com.Evdalio.Fantaisie.Screen.Lock.Insurance.volley;

/* This interface works as callback between Volley API calling class and Class where we're calling method */
public interface IAsyncResponse {
    /**
     * result holds the response body, or when isError is true an error code name such as
     * TIME_OUT_ERROR.
     */
    void onCallComplete(String result, boolean isError);
}
