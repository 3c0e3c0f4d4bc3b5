// Stand-in for the ANT Android SDK class com.dsi.ant.message.HighPrioritySearchTimeout: written from this project's calls; not the real SDK.
package com.dsi.ant.message;

public enum HighPrioritySearchTimeout {
    TWO_AND_A_HALF_SECONDS
}
