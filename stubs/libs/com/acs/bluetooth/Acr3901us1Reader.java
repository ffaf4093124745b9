// Stand-in of the ACS Bluetooth SDK: the ACR3901U-S1 reader model (see BluetoothReader); bonding
// is reported as started, nothing else happens.
package com.acs.bluetooth;

public class Acr3901us1Reader extends BluetoothReader {
    Acr3901us1Reader() {
    }

    public boolean startBonding() {
        return true;
    }
}
