// Stand-in of the ACS Bluetooth SDK: the ACR1255U-J1 reader model (see BluetoothReader).
package com.acs.bluetooth;

public class Acr1255uj1Reader extends BluetoothReader {
    Acr1255uj1Reader() {
    }
}
