/*
 * Checks that a new binding loads the native core and starts empty: not scanning, no discovered
 * devices, PROTOCOL_NOT_FOUND for BTLE, and "" as the name of device 1.
 */
package com.dalnonix.bkcommdevicelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BKCommDeviceBindingTest extends CoreTest {
    @Test
    public void createsTheLibrary() {
        // The binding loads the native library and its core answers.
        assertFalse(binding.isScanning());
        assertArrayEquals(new int[0], binding.discoveredDeviceList());
        assertEquals(BKCommDeviceBinding.PROTOCOL_NOT_FOUND, binding.scanError(BKCommProtocolCallback.PROTOCOL_BTLE));
        assertEquals("", binding.deviceName(1));
    }
}
