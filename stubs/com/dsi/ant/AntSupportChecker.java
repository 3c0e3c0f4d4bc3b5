// Stand-in for the ANT Android SDK class com.dsi.ant.AntSupportChecker: written from this project's calls; not the real SDK.
package com.dsi.ant;

import android.content.Context;

public class AntSupportChecker {
    public static boolean hasAntFeature(Context context) {
        return context.getPackageManager().hasSystemFeature("com.dsi.ant.feature");
    }
}
