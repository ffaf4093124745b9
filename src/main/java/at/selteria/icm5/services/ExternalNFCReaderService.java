/*
 * Keeps a Bluetooth LE card reader connected and turns each card it reads into an NFCRedirect
 * launch. onStartCommand takes a partial wake lock, reads the reader MAC from the NFC_READER_MAC
 * profile key and calls connectReader. After that the work is driven by callbacks: connection,
 * detectReader, setListener and activateReader, notifications enabled, authentication on a worker
 * thread, polling escape command, card present, APDU, and the response hex sent to NFCRedirect as
 * TAGID. These callbacks share the GATT handle, the detected reader and the connection state as
 * fields.
 */
package at.selteria.icm5.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import at.selteria.icm5.activities.NFCRedirect;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.receivers.ExternalNFCReaderRestartReceiver;

import com.acs.bluetooth.Acr1255uj1Reader;
import com.acs.bluetooth.Acr3901us1Reader;
import com.acs.bluetooth.BluetoothReader;
import com.acs.bluetooth.BluetoothReaderGattCallback;
import com.acs.bluetooth.BluetoothReaderManager;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class ExternalNFCReaderService extends Service {

    /**
     * Authentication key for the reader. Its UTF-8 bytes go through toHexString2 and
     * getEditTextinHexBytes before reader.authenticate receives them.
     */
    private static final String DEFAULT_1255_MASTER_KEY = "ACR1255U-J1 Auth";

    /**
     * Escape command that is sent once authentication reports ERROR_SUCCESS.
     */
    private static final byte[] AUTO_POLLING_START = { (byte) 0xE0, (byte) 0x00, (byte) 0x00,
            (byte) 0x40, (byte) 0x01 };

    private static final byte[] SLEEP_DISABLE = { (byte) 0xE0, (byte) 0x00, (byte) 0x00,
            (byte) 0x48, (byte) 0x04 };

    /**
     * Created and acquired only on the first onStartCommand call of this instance, because of the
     * null check there, and released in onDestroy.
     */
    PowerManager.WakeLock wakelock;


    /**
     * Runs timerTask. stoptimertask cancels it, and startTimer replaces it with a new one.
     */
    private Timer timer;
    private TimerTask timerTask;

    long oldTime=0;

    /**
     * Reads the reader MAC from the active profile. Any exception, including a
     * NullPointerException when Get returns null, falls back to a fixed address. onStartCommand
     * reads the address again and overwrites whatever this stored.
     */
    public ExternalNFCReaderService(Context applicationContext) {
        super();
        Log.i("HERE", "here I am!");
        try {
            mDeviceAddress= ProfileKeyData.Get(applicationContext,Globals.getProfileId(),"NFC_READER_MAC").getValue();
            Log.v("ICM5","Reader Mac Address: " + mDeviceAddress);
        }catch(Exception ex){
            mDeviceAddress="00:00:00:00:00:00";
            Log.v("ICM5","Could not get Reader Mac Address");
        }

    }

    /**
     * Constructor that Android uses when it creates the service; mDeviceAddress keeps its field
     * default until onStartCommand sets it.
     */
    public  ExternalNFCReaderService() {
    }


    /**
     * Incremented by the timer task each time it logs.
     */
    public int counter=0;
    /**
     * Replaced in onStartCommand, where the value Error marks a failed lookup and keeps
     * connectReader from being called.
     */
    private String mDeviceAddress = "xxx";
    /**
     * Written by updateConnectionState, and set to disconnected when a GATT callback reports a
     * status other than success.
     */
    private int mConnectState = BluetoothReader.STATE_DISCONNECTED;
    /**
     * Handle returned by connectGatt. It is closed and set to null when the link reports
     * disconnected, when connectReader starts a new connection, and in onDestroy.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothReaderGattCallback mGattCallback;
    private BluetoothReaderManager mBluetoothReaderManager;
    /**
     * Set only for a detected Acr1255uj1Reader and cleared on disconnect; setListener and
     * activateReader work through this field.
     */
    private BluetoothReader mBluetoothReader;

    private byte[] masterKey = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
    String MasterKey="414352313535552D4A312041757468";
    /**
     * Command sent to the reader each time a card is reported present; the reply arrives in
     * onResponseApduAvailable.
     */
    byte[] apdu = new byte[] { (byte)0xFF, (byte)0xCA, (byte)0x00, (byte)0x00, (byte)0x00 };

    /**
     * Can run more than once for the same instance, for example after a START_STICKY restart. Each
     * call restarts the timer and rebuilds the GATT callback and the reader manager. Both must
     * exist before connectReader, because connectGatt hands mGattCallback to the system and
     * detection goes through mBluetoothReaderManager.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        startTimer();
        if (wakelock == null) {
            PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakelock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
            wakelock.acquire();
        }

        Log.i("ICM5", "Init External NFC Reader");


        mGattCallback = new BluetoothReaderGattCallback();
        mGattCallback.setOnConnectionStateChangeListener(new BluetoothReaderGattCallback.OnConnectionStateChangeListener() {

            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int state, final int newState) {
                // state is the GATT status and newState the link state. A status other than
                // success only marks the link disconnected and returns, so the GATT handle is not
                // closed on that path.
                Log.i("ICM5", "Connect to NFC Reader Connection State changed:" + Integer.toString(state));

                if (state != BluetoothGatt.GATT_SUCCESS) {
                    mConnectState = BluetoothReader.STATE_DISCONNECTED;
                    if (newState == BluetoothReader.STATE_CONNECTED) {
                    Log.i("ICM5", "Connect to NFC Reader failed!");
                    } else if (newState == BluetoothReader.STATE_DISCONNECTED) {
                        Log.i("ICM5", "Disconnecting the NFC Reader failed!");
                    }
                    return;
                }

                updateConnectionState(newState);

                // Reader detection runs on the same gatt and callback, and its result arrives in
                // onReaderDetection below.
                if (newState == BluetoothReader.STATE_CONNECTED) {

                    // Detect the connected reader.
                    if (mBluetoothReaderManager != null) {
                        mBluetoothReaderManager
                                .detectReader(gatt, mGattCallback);
                    }
                } else if (newState == BluetoothReader.STATE_DISCONNECTED) {
                    // Clearing both fields here lets the next connectReader start from a fresh
                    // GATT handle; the reader object from the old link is dropped.
                    mBluetoothReader = null;
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }
                }
            }
        });

        mBluetoothReaderManager = new BluetoothReaderManager();
        mBluetoothReaderManager.setOnReaderDetectionListener(new BluetoothReaderManager.OnReaderDetectionListener() {

            @Override
            public void onReaderDetection(BluetoothReader reader) {
                // Only Acr1255uj1Reader is accepted. setListener has to run before activateReader,
                // because enabling notifications completes in a listener that setListener
                // registers, and that listener starts authentication.
                if (reader instanceof Acr1255uj1Reader) {
                    Log.i("ICM5", "NFC Reader Acr1255uj1Reader found!");
                    mBluetoothReader = reader;
                    setListener(reader);
                    activateReader(reader);
                } else {
                    // Any other reader model is disconnected; the state listener closes the handle
                    // once the link reports disconnected.
                    disconnectReader();
                    Log.i("ICM5", "Unsupported NFC Reader!");
                    updateConnectionState(BluetoothReader.STATE_DISCONNECTED);
                }
            }
        });

        try {
            // The address read here wins over the one from the Context constructor, and a failed
            // lookup stores Error.
            mDeviceAddress= ProfileKeyData.Get(this.getApplicationContext(),Globals.getProfileId(),"NFC_READER_MAC").getValue();
            Log.v("ICM5","Reader Mac Address: " + mDeviceAddress);
        }catch(Exception ex){
            mDeviceAddress="Error";
            Log.v("ICM5","Could not get Reader Mac Address");
        }


        // A null value from the profile key also skips connecting.
        if (mDeviceAddress!= null && !mDeviceAddress.equals("Error")) {
            connectReader();
        } else {
            Log.v("ICM5","External NFC Reader not enabled");
        }

        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand again, possibly with a null intent, which this method never reads.
        return START_STICKY;
    }

    /**
     * Formats each byte as two uppercase hex digits followed by a space; {0x0A, (byte) 0xFF} gives
     * "0A FF " with a trailing space. Masking with 0x00FF keeps negative bytes from turning into
     * eight digits, and null input gives an empty string.
     */
    public static String toHexString2(byte[] data) {
        String result = "";
        if (null != data) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                String hexString = Integer.toHexString(0x00FF & data[i]);
                if (hexString.length() == 1) {
                    hexString = '0' + hexString;
                }
                stringBuilder.append(hexString.toUpperCase(Locale.US)).append(
                        " ");
            }
            result = stringBuilder.toString();
        }
        return result;
    }

    /**
     * Reverses toHexString2: it removes spaces and line breaks, then returns null for null, empty,
     * odd-length or non-hex input. For example, "0A FF " becomes "0AFF" and then {0x0A, (byte)
     * 0xFF}.
     */
    public static byte[] getEditTextinHexBytes(String ssHex)
    {
        if (ssHex == null || ssHex.isEmpty()){
            return null;
        }

        String hex = ssHex.replace(" ", "");
        hex = hex.replace("\n", "");

        if (hex.isEmpty() || (hex.length() % 2) != 0)
        {
            return null;
        }
        else if (!isHexNumber(hex)){
            return null;
        }

        return hexString2Bytes(hex);
    }

    /**
     * Stores the connection state and logs it.
     *
     * @param state The BluetoothGatt connection state
     */
    private void updateConnectionState(int state) {
        // The else branch logs every value other than the three named states as disconnected.
        mConnectState = state;

        if (state == BluetoothReader.STATE_CONNECTING) {
            Log.i("ICM5", "Connecting NFC Reader....");
        } else if (state == BluetoothReader.STATE_CONNECTED) {
            Log.i("ICM5", "Connected to NFC Reader....");
        } else if (state == BluetoothReader.STATE_DISCONNECTING) {
            Log.i("ICM5", "NFC Reader disconnecting....");
        } else {
            Log.i("ICM5", "NFC Reader disconntected....");
        }
    }

    /**
     * Gets the response as hexadecimal string, or an empty string on error.
     *
     * @param response The response bytes
     * @param errorCode The error code
     * @return The response string in hexadecimal format
     */
    private String getResponseString(byte[] response, int errorCode) {
        // Any GATT error, and any null or empty response, gives the caller an empty string, which
        // onResponseApduAvailable still forwards.
        String responseString = "";
        if (errorCode == BluetoothGatt.GATT_SUCCESS) {
            if (response != null && response.length > 0) {
                responseString = toHexString(response);
            }
        }
        return responseString;
    }

    /**
     * Converts the byte array to HEX string.
     *
     * @param buffer
     *            the buffer.
     * @return the HEX string.
     */
    public static String toHexString(byte[] buffer) {
        String bufferString = "";
        if (buffer != null) {
            for (int i = 0; i < buffer.length; i++) {

                String hexChar = Integer.toHexString(buffer[i] & 0xFF);
                if (hexChar.length() == 1) {
                    hexChar = "0" + hexChar;
                }

                bufferString += hexChar.toUpperCase(Locale.US) + " ";
            }
        }
        return bufferString;
    }

    /**
     * Activates the reader.
     *
     * @param reader The reader instance
     */
    private void activateReader(BluetoothReader reader) {
        // Called right after setListener from onReaderDetection. For Acr1255uj1Reader it only
        // enables notifications, and the sequence continues in onEnableNotificationComplete. The
        // type test uses the parameter while the calls go through mBluetoothReader, which holds
        // the same object on that call path.
        if (reader == null) {
            return;
        }

        if (reader instanceof Acr3901us1Reader) {
            ((Acr3901us1Reader) mBluetoothReader).startBonding();
        } else if (mBluetoothReader instanceof Acr1255uj1Reader) {
            Log.i("ICM5", "NFC Enable Notification");

            mBluetoothReader.enableNotification(true);
        }
    }

    /**
     * Sets the listener to the reader.
     *
     * @param reader The reader instance
     */
    private void setListener(BluetoothReader reader) {

        // Registers four listeners on mBluetoothReader, which onReaderDetection set to the same
        // object as reader just before this call.
        mBluetoothReader.setOnCardStatusChangeListener(new BluetoothReader.OnCardStatusChangeListener() {

            @Override
            public void onCardStatusChange(BluetoothReader reader, int status) {
                Log.i("ICM5", "NFC Card Status changed!");

                // A present card triggers one transmitApdu; every other status is only logged.
                if (status == BluetoothReader.CARD_STATUS_PRESENT) {
                    Log.i("ICM5", "Try to get UID of NFC Tag!");

                    mBluetoothReader.transmitApdu(apdu);

                } else {
                    Log.i("ICM5", "Card Status: " + status);

                }
            }
        });
        mBluetoothReader.setOnAuthenticationCompleteListener(new BluetoothReader.OnAuthenticationCompleteListener() {

            @Override
            public void onAuthenticationComplete(BluetoothReader reader,
                                                 final int errorCode) {
                // Polling starts only on ERROR_SUCCESS. On any other code nothing is sent and
                // nothing is retried.
                if (errorCode == BluetoothReader.ERROR_SUCCESS) {
                    mBluetoothReader.transmitEscapeCommand(AUTO_POLLING_START);
                }
            }
        });
        mBluetoothReader.setOnResponseApduAvailableListener(new BluetoothReader.OnResponseApduAvailableListener() {

            @Override
            public void onResponseApduAvailable(BluetoothReader reader,
                                                byte[] apdu, final int errorCode) {
                // Example: response bytes 04 A1 B2 C3 90 00 with GATT_SUCCESS become
                // "04A1B2C39000" and then "04A1B2C3". Results of four characters or fewer,
                // including the empty string from an error, are forwarded unchanged.
                String result = getResponseString(apdu, errorCode);
                result = result.replace(" ", "");
                // Strip the trailing status word
                if( result.length()>4) {
                    result = result.substring(0, result.length() - 4);
                }
                Log.i("ICM5", "NFC Reader Response: " + result);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                // Each response, an empty one included, opens NFCRedirect with parameterId set to
                // TAGID and the hex text in the TAGID extra.
                Intent intent = new Intent(ExternalNFCReaderService.this,NFCRedirect.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("parameterId","TAGID");
                intent.putExtra("TAGID",result);
                startActivity(intent);
            }
        });

        mBluetoothReader.setOnEnableNotificationCompleteListener(new BluetoothReader.OnEnableNotificationCompleteListener() {
            @Override
            public void onEnableNotificationComplete(final BluetoothReader reader, final int result) {
                // On failure no authentication is started, so polling never begins on this
                // connection.
                if (result != BluetoothGatt.GATT_SUCCESS) {
                    Log.i("ICM5", "NFC The device is unable to set notification!");


                } else {
                    Log.i("ICM5", "NFC The device is ready for use! Trying to auth");

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // These two log lines build the key the same way each attempt
                                // does; the second logs the array's default toString, not its
                                // contents.
                                Log.i("ICM5", "NFC KEy lenghz" + getEditTextinHexBytes(toHexString2(DEFAULT_1255_MASTER_KEY.getBytes("UTF-8"))).length);
                                Log.i("ICM5", "NFC KEy lenghz" + getEditTextinHexBytes(toHexString2(DEFAULT_1255_MASTER_KEY.getBytes("UTF-8"))).toString() );

                                for (int i=0;i<5;i++){

                                    // The key goes bytes, then "41 43 ..." style hex text, then back to
                                    // bytes, which yields the same 16 bytes. There are up to five attempts
                                    // with a 5-second sleep after each false return, on a thread of their
                                    // own, so that the reader's callbacks that make it ready still arrive.
                                    // After five false returns the method gives up silently.
                                    boolean res=reader.authenticate(getEditTextinHexBytes(toHexString2(DEFAULT_1255_MASTER_KEY.getBytes("UTF-8"))))  ;

                                    if(!res) {
                                        Log.i("ICM5", "NFC Reader not reaady");

                                        try {
                                            Thread.sleep(5000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }else {
                                        Log.i("ICM5", "NFC Reader Try to auth!!!");

                                        break;
                                    }

                                }

                            }catch (UnsupportedEncodingException e){
                                Log.i("ICM5", "NFC Reader Unsupported Encoding!!!");

                            }
                        }
                    }).start();
                }
            }
        });


    }


    /**
     * Checks whether the string contains only hexadecimal characters.
     *
     * @param string
     *            the string.
     * @return true if every character is a hexadecimal digit.
     */
    public static boolean isHexNumber(String string) {
        // Returns false at the first character outside 0-9, A-F and a-f, returns true for an empty
        // string, and throws NullPointerException for null. Each char is narrowed to a byte before
        // the test.
        boolean flag = true;
        Objects.requireNonNull(string, "string was null");
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (!isHexNumber((byte) c)) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    private static boolean isHexNumber(byte b) {
        return (b >= '0') && (b <= '9') || (b >= 'A') && (b <= 'F')
                || (b >= 'a') && (b <= 'f');
    }


    /**
     * Each pair of hex characters becomes one byte, so "0AFF" gives a two-byte array. Empty input
     * gives an empty array, an odd length throws IllegalArgumentException and a non-hex pair
     * throws NumberFormatException. getBytes uses the platform default charset.
     */
    private static byte[] hexString2Bytes(String hexString) {
        Objects.requireNonNull(hexString, "string was null");

        int len = hexString.length();
        if (len == 0) {
            return new byte[0];
        } else if ((len % 2) == 1) {
            throw new IllegalArgumentException(
                    "string length should be an even number");
        }

        byte[] ret = new byte[len / 2];
        byte[] tmp = hexString.getBytes();

        for (int i = 0; i < len; i += 2) {
            if (isHexNumber(tmp[i]) && (isHexNumber(tmp[i + 1]))) {
                ret[i / 2] = uniteBytes(tmp[i], tmp[i + 1]);
            } else {
                throw new NumberFormatException("string contained invalid value");
            }
        }
        return ret;
    }

    /**
     * Byte.decode reads each single hex digit as a value from 0 to 15. The high digit is shifted
     * left by four and combined by XOR, which acts like OR here because the low nibble of the
     * shifted value is zero. For example, 'F' and 'F' give (byte) 0xF0 ^ 0x0F = (byte) 0xFF.
     */
    private static byte uniteBytes(byte src0, byte src1) {
        Byte b0 = Byte.decode("0x" + new String(new byte[] { src0 }));
        b0 = (byte) (b0.byteValue() << 4);
        Byte b1 = Byte.decode("0x" + new String(new byte[] { src1 }));
        return (byte) (b0.byteValue() ^ b1.byteValue());
    }

    /**
     * Connects to the reader.
     *
     * @return true if the reader is connected successfully, otherwise false.
     */
    private boolean connectReader() {
        // Returns false and marks the state disconnected when the device has no Bluetooth manager
        // or no adapter.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            updateConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            return false;
        }
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            updateConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            return false;
        }

        // Disconnect the current connected reader.
        if (mBluetoothGatt != null) {
            // Any previous handle is disconnected and closed first, so this service keeps at most
            // one GATT connection.
            mBluetoothGatt.disconnect();

            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        // mDeviceAddress must be a well-formed MAC string, because getRemoteDevice throws
        // IllegalArgumentException otherwise.
        BluetoothDevice device = bluetoothAdapter
                .getRemoteDevice(mDeviceAddress);
        if (device == null) {
            return false;
        }
        updateConnectionState(BluetoothReader.STATE_CONNECTING);
        // With autoConnect set to true, the system connects whenever the reader becomes available
        // instead of making one direct attempt. The outcome arrives in mGattCallback.
        mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
        return true;
    }

    /**
     * Disconnects to the reader.
     */
    private void disconnectReader() {
        // Only requests the disconnect. The handle is closed when the state listener later sees
        // STATE_DISCONNECTED.
        if (mBluetoothGatt == null) {
            updateConnectionState(BluetoothReader.STATE_DISCONNECTED);
            return;
        }
        updateConnectionState(BluetoothReader.STATE_DISCONNECTING);
        mBluetoothGatt.disconnect();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }


    /**
     * Closes the GATT link, releases the wake lock taken in onStartCommand, sends a broadcast to
     * ExternalNFCReaderRestartReceiver and then cancels the timer.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("EXIT", "ondestroy!");
        Intent broadcastIntent = new Intent(this, ExternalNFCReaderRestartReceiver.class);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        wakelock.release();
        sendBroadcast(broadcastIntent);
        stoptimertask();
    }


    /**
     * Cancels any earlier timer first, so repeated onStartCommand calls leave exactly one running.
     */
    public void startTimer() {
        //set a new Timer
        stoptimertask();
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, first run after 1 second, then every 30 seconds
        timer.schedule(timerTask, 1000, 30000);
    }


    public void initializeTimerTask() {
        // The job only logs and increments counter.
        timerTask = new TimerTask() {
            public void run() {
                Log.i("in timer", "in timer ++++  "+ counter++);
            }
        };
    }

    /**
     * A cancelled Timer cannot schedule again, which is why startTimer builds a new one after
     * calling this.
     */
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
