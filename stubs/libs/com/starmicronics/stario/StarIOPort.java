// Stand-in of the Star Micronics StarIO SDK (a printer device, not served by any registry): the
// search lists one Bluetooth printer, every port reports an online printer, and what is written
// is kept (one byte array per write) in the static list PRINTED so a caller can inspect it.
// Nothing reaches a real printer.
package com.starmicronics.stario;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StarIOPort {
    public static final String MAC_ADDRESS = "00:11:62:00:00:01";
    public static final List<byte[]> PRINTED = Collections.synchronizedList(new ArrayList<byte[]>());

    private final String portName;
    private boolean released;

    private StarIOPort(String portName) {
        this.portName = portName;
    }

    public static List<PortInfo> searchPrinter(String target) throws StarIOPortException {
        List<PortInfo> ports = new ArrayList<>();
        if (target != null && target.toUpperCase().startsWith("BT:"))
            ports.add(new PortInfo("BT:" + MAC_ADDRESS, MAC_ADDRESS));
        return ports;
    }

    public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis) throws StarIOPortException {
        if (portName == null || portName.isEmpty())
            throw new StarIOPortException("Failed to open port");
        return new StarIOPort(portName);
    }

    public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis, Context context) throws StarIOPortException {
        return getPort(portName, portSettings, timeoutMillis);
    }

    public static void releasePort(StarIOPort port) throws StarIOPortException {
        if (port != null)
            port.released = true;
    }

    public StarPrinterStatus retreiveStatus() throws StarIOPortException {
        check();
        return new StarPrinterStatus();
    }

    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        return retreiveStatus();
    }

    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        return retreiveStatus();
    }

    public void writePort(byte[] data, int offset, int size) throws StarIOPortException {
        check();
        PRINTED.add(Arrays.copyOfRange(data, offset, offset + size));
    }

    private void check() throws StarIOPortException {
        if (released)
            throw new StarIOPortException("Port " + portName + " is released");
    }
}
