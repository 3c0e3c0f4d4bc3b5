// Stand-in for the ANT Android SDK class com.dsi.ant.message.LowPrioritySearchTimeout: written from this project's calls; not the real SDK.
package com.dsi.ant.message;

public enum LowPrioritySearchTimeout {
    DISABLED
}
