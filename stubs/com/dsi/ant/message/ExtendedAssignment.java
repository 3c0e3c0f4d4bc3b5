// Stand-in for the ANT Android SDK class com.dsi.ant.message.ExtendedAssignment: written from this project's calls; not the real SDK.
package com.dsi.ant.message;

public class ExtendedAssignment {
}
