// Stand-in for the ANT Android SDK class com.dsi.ant.plugins.antplus.pccbase.AsyncScanController: written from this project's calls; not the real SDK.
package com.dsi.ant.plugins.antplus.pccbase;

public class AsyncScanController {
    public static String getMissingDependencyName() {
        return "com.dsi.ant.plugins.antplus";
    }
}
