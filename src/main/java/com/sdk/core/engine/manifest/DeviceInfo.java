/*
 * Gathers device, OS, network and locale facts from Android and from AdSettings, and writes them
 * as one JSON object of device parameters. Context-based values come back as null when the context
 * is null.
 */
package com.sdk.core.engine.manifest;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.sdk.core.engine.AdSettings;
import com.sdk.core.engine.network.IpInfo;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String getSdkVersion() {
        // Returns the numeric API level as a string, for example "28", rather than the release
        // name.
        return "" + Build.VERSION.SDK_INT;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getSystemName() {
        return "Android";
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getUid() {
        return AdSettings.getUid();
    }

    public int getTrackingFlag() {
        // Inverts the setting: 1 when tracking is not limited, 0 when it is.
        return !AdSettings.isTrackingLimited() ? 1 : 0;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Returns "None" when there is no active network and "WiFi" for a Wi-Fi connection. Any other
     * type gives "Mobile " followed by the telephony network type code.
     */
    public String getConnectionType() {
        if (context != null) {
            TelephonyManager cellMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            ConnectivityManager netMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = netMgr.getActiveNetworkInfo();
            return activeNetwork == null
                    ? "None"
                    : activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
                    ? "WiFi"
                    : "Mobile " + cellMgr.getNetworkType();
        }
        return null;
    }


    public String getScreenSize() {
        if (context != null) {
            // Maps the masked size bucket to a name; any unmatched value gives "unknown".
            switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    return "small";
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    return "normal";
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    return "large";
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    return "xlarge";
                default:
                    return "unknown";
            }
        }
        return null;
    }

    public String getScreenDpi() {
        // Returns the density as a decimal string, for example "480".
        return context == null ? null : "" + context.getResources().getDisplayMetrics().densityDpi;
    }

    public String getCarrier() {
        return context == null ? null
                : ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    }

    public String getPublicIpAddress() {
        IpInfo info = AdSettings.getIpInfo();
        return info == null ? null : info.publicIpAddress;
    }

    public String getPackageName() {
        return context == null ? null : context.getPackageName();
    }

    /**
     * putOpt skips null values, so every context-based field is simply left out when the context
     * is null. The public IP is also left out when AdSettings has no IP info. Latitude and
     * longitude come straight from AdSettings, which Manifest.readJson zeroes when the COPPA flag
     * is set.
     */
    public void writeJson(JSONObject obj) throws JSONException {
                obj.putOpt("public_ip_address", getPublicIpAddress());
                obj.putOpt("package_name", getPackageName());
                obj.putOpt("system_API", getSdkVersion());
                obj.putOpt("system_name", getSystemName());
                obj.putOpt("system_version", getOsVersion());
                obj.putOpt("model", getModel());
                obj.putOpt("UID", getUid());
                obj.putOpt("trk", getTrackingFlag());
                obj.putOpt("screen_size", getScreenSize());
                obj.putOpt("screen_DPI", getScreenDpi());
                obj.putOpt("carrier", getCarrier());
                obj.putOpt("connection_type", getConnectionType());
                obj.putOpt("language", getLanguage());
                obj.putOpt("manufacturer", getManufacturer());
                obj.putOpt("latitude", AdSettings.getLatitude());
                obj.putOpt("longitude", AdSettings.getLongitude());
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject obj = new JSONObject();
        writeJson(obj);
        return obj;
    }

}
