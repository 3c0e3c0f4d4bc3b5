// Stand-in for the ANT Android SDK class com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch: written from this project's calls; not the real SDK.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

// Holds the search result type; the search itself is com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch.
public class MultiDeviceSearch {
    private MultiDeviceSearch() {
    }

    public static class MultiDeviceSearchResult {
        private final int deviceNumber;
        private final DeviceType deviceType;

        public MultiDeviceSearchResult(int deviceNumber, DeviceType deviceType) {
            this.deviceNumber = deviceNumber;
            this.deviceType = deviceType;
        }

        public int getAntDeviceNumber() {
            return deviceNumber;
        }

        public DeviceType getAntDeviceType() {
            return deviceType;
        }
    }
}
