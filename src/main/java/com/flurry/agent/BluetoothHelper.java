package com.flurry.agent;

/**
* Bluetooth address for Agent's device id. Agent calls it only where javax.bluetooth.LocalDevice
* loads; this build has no JSR-82 API to compile against, so it gives no address and Agent falls
* back to the IMSI or a time based id.
*/
class BluetoothHelper
{
    static String getBluetoothAddress() {
        return null;
    }
}
