/*
 * Builds the identification strings an Android client sends about its app and device.
 * getBaseUserAgent gathers the platform, fixed app constants, SDK level, a URL-encoded display
 * name, the Android ID and a Huawei flag into one JSON-style object, and the getXLHDAgent variants
 * all route to it. getDevInfo produces a separate brace-delimited, colon-separated diagnostic
 * summary. The display name comes from getThisDeviceName, which prefers the user-set device name
 * and otherwise falls back to brand plus model.
 */
package alnera.ru.ctv.Others;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.net.URLEncoder;

import alnera.ru.domain.ManualDI;
import alnera.ru.domain.ProfileType;

public class UserAgent {
    /**
     * The manufacturer is matched case-insensitively on the substring, giving 1 for a match such
     * as "HUAWEI" and 0 otherwise.
     */
    private static byte isHuaweiDevice() {
        String manufacturer = Build.MANUFACTURER;

        return (byte) (manufacturer.toLowerCase().contains("huawei") ? 1 : 0);
    }

    /**
     * Returns 0 in place of the SDK level if reading it throws, so the "sdk" field is still
     * filled.
     */
    private static int getBuildVersion() {
        try {
            return Build.VERSION.SDK_INT;
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * The one-argument URLEncoder turns spaces into "+", so "Xiaomi Redmi" becomes "Xiaomi+Redmi".
     */
    public static String getDeviceName(Context context) {
        return URLEncoder.encode(getThisDeviceName(context));
    }

    /**
     * Any exception while assembling the summary is replaced by a fixed error marker, so callers
     * still get a bracketed string.
     */
    public static String getDevInfo(Context context) {
        try {
            return " {os:" + System.getProperty("os.version") +
                    ":sdk:" + Build.VERSION.SDK +
                    ":device:" + Build.DEVICE +
                    ":model:" + Build.MODEL +
                    ":product:" + Build.PRODUCT +
                    ":vc:" + getVersionCode() +
                    ":vn:" + getVersionName() +
                    ":" + getFlavorName() +
                    ":" + "X-LHD-Agent: " + ManualDI.provideXLHDAgent(context) +
                    "} ";
        } catch (Exception e) {
            return " {error:error_dev_info} ";
        }
    }

    /**
     * Example: brand "xiaomi" and user-set name "Xiaomi Redmi" give "xiaomi" + " " + " redmi".
     * Splitting on spaces skips the empty word, which yields "Xiaomi Redmi". Without the global
     * name, model "redmi note 8" gives "Xiaomi+redmi Note 8".
     */
    public static String getThisDeviceName(Context context) {
        String firstName = Build.BRAND.toLowerCase(); //"xiaomi"
        String secondName;
        String deviceName;

        deviceName = Build.MODEL.toLowerCase();
        deviceName = firstName + "+" +deviceName;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                secondName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME).toLowerCase();
                // The brand is stripped from the user-set name because it is prepended again on
                // the next line, which avoids a doubled brand.
                secondName = secondName.replace(firstName, "");
                deviceName = firstName + " " + secondName;
            }
        } catch (Exception e) {
            // keep the brand+model fallback when the user-set device name is unavailable
        }
        String[] words = deviceName.toLowerCase().split(" ");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            // Consecutive spaces leave empty entries after the split, and the substring calls
            // below would fail on them.
            if (word.length() > 0) {
                result.append(word.substring(0, 1).toUpperCase());
                result.append(word.substring(1));
                result.append(" ");
            }

        }

        return result.toString().trim();
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        try {
            // If the lookup throws, a fixed placeholder is returned in place of an ID.
            return  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception exception) {
            return "device_id_null";
        }
    }

    public static int getVersionCode() { return 8; }

    public static String getVersionName() { return "1.0.7"; }

    private static String getFlavorName() {

        return "india";
    }

    public static String getPackageName() {

        return "tv.one.ott.channel";
    }

    public static String getBaseUserAgent(Context context, ProfileType profileType) {
        String mPlatform;
        String mApp;
        String mVersionName;
        int mVersionCode;
        int mSdk;
        String mName;
        String mIsHuawei;
        String mDeviceId;
        mPlatform = ManualDI.provideTvMode(context) ? "android.tv" : "android";
        mApp = getPackageName();
        mVersionName = getVersionName();
        mVersionCode = getVersionCode();
        mSdk = getBuildVersion();
        mName = getDeviceName(context);
        mDeviceId = getDeviceId(context);
        // The byte is converted to the text "1" or "0", so the field is a quoted string and not a
        // JSON number.
        mIsHuawei = String.valueOf(isHuaweiDevice());

        return "{" +
                        "\"platform\":" + "\"" + mPlatform + "\","+
                        "\"app\":" + "\"" + mApp + "\"," +
                        "\"version_name\":\"" + mVersionName + "\"," +
                        "\"version_code\":\"" + mVersionCode + "\"," +
                        "\"sdk\":\"" + mSdk + "\"," + //sdk version
                        "\"name\":\"" + mName + "\"," + //android name
                        "\"device_id\":\"" + mDeviceId + "\"," +
                        "\"is_huawei\":\"" + mIsHuawei + "\"" +
                        "}";
    }

    public static String getXLHDAgent(Context context) {
        return getBaseUserAgent(context, ProfileType.DEFAULT);
    }


    public static String getKidsXLHDAgent(Context context) {
        return getBaseUserAgent(context, ProfileType.KIDS);
    }

    public static String getXLHDAgent(Context context, ProfileType profileType) {
        return getBaseUserAgent(context, profileType);
    }
}
