/*
 * Static helpers over a Context: UserAgent's XLHD agent string, and true only when
 * VitrinaTv.getDeviceType returns "tv".
 */
package alnera.ru.domain;

import android.content.Context;

import alnera.ru.ctv.Others.UserAgent;
import tv.alnera.vitrinaevents.VitrinaTv;

public class ManualDI {

    public static String provideXLHDAgent(Context context) {
        return UserAgent.getXLHDAgent(context);
    }

    public static boolean provideTvMode(Context context) {
        return "tv".equals(VitrinaTv.getDeviceType(context));
    }
}
