/*
 * Gives UnoUploader the service it writes through, and says whether writes may be sent now.
 */
package com.prilaria.angelo.vortex.VortexHelper.Bluno;

import com.prilaria.angelo.vortex.VortexHelper.Helper.FastBluetooth;

public interface BluetoothLeServiceProvider {
    FastBluetooth getService();
    boolean isServiceReady();
}
