// Stand-in for the ANT Android SDK class com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle: written from this project's calls; not the real SDK.
package com.dsi.ant.plugins.antplus.pccbase;

public class PccReleaseHandle<T extends AntPluginPcc> {
    volatile boolean closed;

    PccReleaseHandle() {
    }

    public void close() {
        closed = true;
    }
}
