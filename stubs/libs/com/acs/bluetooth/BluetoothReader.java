// Stand-in of the ACS Bluetooth card reader SDK (a device library, not served by any registry).
// No Bluetooth traffic: the reader answers the app's commands itself. Notification, authentication
// and escape commands succeed at once; a card is delivered with the static presentCard(uid), which
// reports "card present" to the latest reader's listener; the UID command (FF CA 00 00 00) then
// answers with the card's UID followed by 90 00. Other APDUs answer 6A 81 (not supported).
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;

import java.util.Arrays;

public class BluetoothReader {
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;
    public static final int CARD_STATUS_PRESENT = 2;
    public static final int ERROR_SUCCESS = 0;

    public interface OnCardStatusChangeListener {
        void onCardStatusChange(BluetoothReader reader, int status);
    }

    public interface OnAuthenticationCompleteListener {
        void onAuthenticationComplete(BluetoothReader reader, int errorCode);
    }

    public interface OnResponseApduAvailableListener {
        void onResponseApduAvailable(BluetoothReader reader, byte[] response, int errorCode);
    }

    public interface OnEnableNotificationCompleteListener {
        void onEnableNotificationComplete(BluetoothReader reader, int result);
    }

    private static final byte[] GET_UID = {(byte) 0xFF, (byte) 0xCA, 0, 0, 0};
    private static BluetoothReader latest;

    private OnCardStatusChangeListener cardStatusListener;
    private OnAuthenticationCompleteListener authenticationListener;
    private OnResponseApduAvailableListener responseListener;
    private OnEnableNotificationCompleteListener notificationListener;
    private byte[] cardUid;

    BluetoothReader() {
        latest = this;
    }

    /** Puts a card with the given UID on the latest detected reader; false when there is none. */
    public static boolean presentCard(byte[] uid) {
        BluetoothReader reader = latest;
        if (reader == null || reader.cardStatusListener == null)
            return false;
        reader.cardUid = uid.clone();
        reader.cardStatusListener.onCardStatusChange(reader, CARD_STATUS_PRESENT);
        return true;
    }

    public void setOnCardStatusChangeListener(OnCardStatusChangeListener l) { cardStatusListener = l; }
    public void setOnAuthenticationCompleteListener(OnAuthenticationCompleteListener l) { authenticationListener = l; }
    public void setOnResponseApduAvailableListener(OnResponseApduAvailableListener l) { responseListener = l; }
    public void setOnEnableNotificationCompleteListener(OnEnableNotificationCompleteListener l) { notificationListener = l; }

    public boolean enableNotification(boolean enable) {
        if (notificationListener != null)
            notificationListener.onEnableNotificationComplete(this, BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    public boolean authenticate(byte[] masterKey) {
        if (masterKey == null || masterKey.length != 16)
            return false;
        if (authenticationListener != null)
            authenticationListener.onAuthenticationComplete(this, ERROR_SUCCESS);
        return true;
    }

    public boolean transmitEscapeCommand(byte[] command) {
        return command != null;
    }

    public boolean transmitApdu(byte[] apdu) {
        if (apdu == null)
            return false;
        byte[] response;
        if (Arrays.equals(apdu, GET_UID) && cardUid != null) {
            response = Arrays.copyOf(cardUid, cardUid.length + 2);
            response[cardUid.length] = (byte) 0x90;
        } else {
            response = new byte[]{(byte) 0x6A, (byte) 0x81};
        }
        if (responseListener != null)
            responseListener.onResponseApduAvailable(this, response, BluetoothGatt.GATT_SUCCESS);
        return true;
    }
}
