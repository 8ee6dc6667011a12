/*
 * Maps the error codes that VolleyApiCaller hands to its delegate onto localized strings from
 * resources. Any unmatched code, including SOMETHING_WRONG, falls back to the network error text.
 */
package com.Evdalio.Fantaisie.Screen.Lock.Insurance.volley;

import android.content.Context;

import com.Evdalio.Fantaisie.Screen.Lock.Insurance.R;

public class ReadApiMessageCode {

    /**
     * The field is static and shared by all callers. Each call overwrites it before returning, so
     * use the returned value rather than reading the field.
     */
    static String message = "";

    /*
        Validating API Responce code and returning string msg
     */
    public static String validateMessage(Context context, String codeValue) {
        // A switch on a String throws NullPointerException when codeValue is null.
        switch (codeValue) {
            case "TIME_OUT_ERROR":
                message = context.getString(R.string.TIME_OUT_ERROR);
                break;

            case "NO_CONNECTION_ERROR":
                message = context.getString(R.string.NO_CONNECTION_ERROR);
                break;

            case "AUTH_FAILURE_ERROR":
                message = context.getString(R.string.AUTH_FAILURE_ERROR);
                break;

            case "SERVER_ERROR":
                message = context.getString(R.string.SERVER_ERROR);
                break;
            case "NETWORK_ERROR":
                message = context.getString(R.string.NETWORK_ERROR);
                break;
            case "PARSE_ERROR":
                message = context.getString(R.string.PARSE_ERROR);
                break;
            default:
                message = context.getString(R.string.NETWORK_ERROR);
                break;
        }
        return message;
    }
}
