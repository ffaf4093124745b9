// Stand-in of the ACS Bluetooth SDK: the GATT callback handed to BluetoothDevice.connectGatt; it
// passes connection changes on to the listener. No reader services are read from the device.
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

public class BluetoothReaderGattCallback extends BluetoothGattCallback {
    public interface OnConnectionStateChangeListener {
        void onConnectionStateChange(BluetoothGatt gatt, int state, int newState);
    }

    private OnConnectionStateChangeListener listener;

    public void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (listener != null)
            listener.onConnectionStateChange(gatt, status, newState);
    }
}
