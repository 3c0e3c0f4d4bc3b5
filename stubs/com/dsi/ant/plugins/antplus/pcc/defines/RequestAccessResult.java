// Stand-in for the ANT Android SDK class com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult: written from this project's calls; not the real SDK.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestAccessResult {
    SUCCESS, USER_CANCELLED, DEPENDENCY_NOT_INSTALLED, SEARCH_TIMEOUT, ADAPTER_NOT_DETECTED, UNRECOGNIZED
}
