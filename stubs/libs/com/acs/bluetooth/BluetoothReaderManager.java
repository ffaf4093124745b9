// Stand-in of the ACS Bluetooth SDK: reader detection on a connected GATT; the stand-in always
// detects an ACR1255U-J1 reader (see BluetoothReader) and hands it to the listener.
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;

public class BluetoothReaderManager {
    public interface OnReaderDetectionListener {
        void onReaderDetection(BluetoothReader reader);
    }

    private OnReaderDetectionListener listener;

    public void setOnReaderDetectionListener(OnReaderDetectionListener listener) {
        this.listener = listener;
    }

    public boolean detectReader(BluetoothGatt gatt, BluetoothReaderGattCallback callback) {
        if (gatt == null)
            return false;
        BluetoothReader reader = new Acr1255uj1Reader();
        if (listener != null)
            listener.onReaderDetection(reader);
        return true;
    }
}
