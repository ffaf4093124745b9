/*
 * Talks to printers through the StarIO library: finds a usable Bluetooth printer, checks a
 * printer's status, and prints text or a bitmap. `PrintText` and `PrintBitmap` each build a list
 * of boxed command bytes and hand it to `sendCommand`. `sendCommand` opens the port, writes the
 * bytes inside a checked block and releases the port. Failures are reported to the user through
 * modal alert dialogs built from the given `Context`, not through return values or exceptions.
 * Every operation opens and releases its own port, so callers need no call order.
 */
package at.selteria.icm5.classes;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import at.selteria.icm5.classes.stario.StarBitmap;
import at.selteria.icm5.data.PrinterData;

import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Print {
	private String portName;
	private String portSetting;
	
	public enum Alignment{
		Left,
		Center,
		Right
	}
	
	

	public Print(){		
		portName = "";
		portSetting = "";
	}		
	
	/**
	 * Returns a port name "BT:" plus MAC for the first Bluetooth printer that has a MAC, is
	 * allowed by PrinterData and passes a silent status check with the "mini" setting. It returns
	 * "" when none qualifies or the search throws. For example, an allowed printer with MAC
	 * 00:11:22:33:44:55 that reports online yields "BT:00:11:22:33:44:55".
	 */
	public static String getFirstWhiteListedPrinter(Context context){
		List<PortInfo> BTPortList;
		ArrayList<PortInfo> TCPPortList = new ArrayList();
		ArrayList<String> portNameList = new ArrayList<String>();
		String portName = "";	
		try {
			BTPortList = StarIOPort.searchPrinter("BT:");
			for (PortInfo portInfo : BTPortList) {
				TCPPortList.add(portInfo);
			}
			for (PortInfo portInfo : TCPPortList) {
				portNameList.add(portInfo.getPortName());
				// Reset per printer so a rejected candidate's name never leaks into the final
				// return value.
				portName = "";
				if(!portInfo.getMacAddress().equals("")){
					boolean allowed = PrinterData.isPrinterAllowed(context, portInfo.getMacAddress().toLowerCase());
					if(allowed){
						portName += "BT:";
						portName += portInfo.getMacAddress();
						if(CheckStatus(context, portName, "mini",false)){
							return portName;
						}
						else{
							portName = "";
						}
					}
				}
			}
		} catch (StarIOPortException e) {e.printStackTrace();}	
		return portName;
	}
	
	/**
	 * Opens the port with a 10 second timeout, waits half a second, then reads the status once. It
	 * returns true only when the status is not offline. Offline and connection failures return
	 * false; when showDialog is set they also show a message naming paper-out or cover-open
	 * conditions.
	 */
	public static boolean CheckStatus(Context context, String portName, String portSetting, boolean showDialog) {
		boolean result = false;
		StarIOPort port = null;
		try{
			port = StarIOPort.getPort(portName, portSetting, 10000);
			try { 
				Thread.sleep(500);
			} catch(InterruptedException e) {}		
			StarPrinterStatus status = port.retreiveStatus();
			
			try { 
				StarIOPort.releasePort(port);
			}
			catch (StarIOPortException e) {}
			
			if(status.offline == false){
				if(showDialog){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);							
					builder.setNegativeButton("Ok", null);
					AlertDialog alert = builder.create();
					alert.setTitle("Printer");
					alert.setMessage("Drucker ist online");
					alert.setCancelable(false);
					alert.show();
				}
				result = true;
			}
			else{
				String message = "Drucker ist offline.";
				if(status.receiptPaperEmpty == true){
					message += "\nDas Papier ist aus.";
				}
				if(status.coverOpen == true){
					message += "\nDer Papierdeckel ist offen.";
				}
				if(showDialog){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);							
					builder.setNegativeButton("Ok", null);
					AlertDialog alert = builder.create();
					alert.setTitle("Printer");
					alert.setMessage(message);
					alert.setCancelable(false);
					alert.show();
				}
			}
		}
		catch(StarIOPortException exception){
			Log.e("ICM", "Print/Checkstatus", exception);
			if(showDialog){
				AlertDialog.Builder builder = new AlertDialog.Builder(context); 			
				builder.setNegativeButton("Ok", null);
				AlertDialog alert = builder.create();
				
				alert.setTitle("Failure");
				alert.setMessage("Drucker konnte nicht gefunden werden.");
				alert.setCancelable(false);
				alert.show();
				
			}
			// Any port error, including a failed open, counts as "not found" and yields false.
			result = false;			
		}
		finally{
			// The finally block releases the port on both the success and the exception path.
			if (port != null) {
				try {
					StarIOPort.releasePort(port);
				} catch (StarIOPortException e){}
			}
		}
		return result;
	}

	
	/**
	 * Converts the bitmap through StarBitmap at the given width into printer command bytes. If
	 * that conversion throws, it shows the exception message in a dialog and returns without
	 * sending anything. Otherwise the bytes are boxed and sent through sendCommand.
	 */
	public static void PrintBitmap(Context context, String portName, String portSettings, Bitmap bitmapData, int width, boolean warnWhenNotDisplayAble, boolean alignment){

		ArrayList<Byte> commandsToPoint = new ArrayList<Byte>();
		StarBitmap starbitmap = new StarBitmap(bitmapData, false, width);
		
		try {
			byte[] commands =  starbitmap.getImageEscPosDataForPrinting(warnWhenNotDisplayAble, alignment);
			Byte[] commandsByte = new Byte[commands.length];
			// CopyArray loops over the target's length, which here equals the source length, so
			// every byte is copied.
			CopyArray(commands,commandsByte);
			commandsToPoint.addAll(Arrays.asList(commandsByte));
		} catch (StarIOPortException e1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context); 			
			builder.setNegativeButton("Ok", null);
			AlertDialog alert = builder.create();
			
			alert.setTitle("Failure");
			alert.setMessage(e1.getMessage());
			alert.setCancelable(false);
			alert.show();
			
			return;
		}
		
		sendCommand(context,portName,portSettings,commandsToPoint);
		
	}
	
	/**
	 * Builds one command stream in a fixed order: reset, each style attribute explicitly switched
	 * on or off, spacing, horizontal position, alignment, the raw text bytes and a final line
	 * feed. Because every attribute is written in both states after the reset, nothing carries
	 * over from an earlier print. A null alignment makes the switch throw NullPointerException.
	 */
	public static void PrintText(Context context, String portName, String portSettings,
			boolean underline, boolean bold, boolean italic, boolean reverse, boolean doubleHeight, boolean doubleWidth, int charpacingleft, int charpacingright, byte relativeHorizontal, Alignment alignment
			, byte [] text){
		
		ArrayList<Byte> commandsToPoint = new ArrayList<Byte>();
		
		// reset
		
		Byte[] reset = new Byte[2];
		reset[0] = 0x1b;
		reset[1] = 0x40;
		AddRange(commandsToPoint,reset);
		
		// underline
		
		Byte[] u = new Byte[3];
		u[0] = 0x1b;
		u[1] = 0x2d;
		if(underline){
			u[2] = 0x31;
		}
		else
		{
			u[2] = 0x30;
		}
		AddRange(commandsToPoint,u);
		
		// bold
		Byte[] b = new Byte[3];
		b[0] = 0x1b;
		b[1] = 0x2f;
		if(bold){
			b[2] = 0x31;
		}
		else{
			b[2] = 0x30;
		}
		AddRange(commandsToPoint,b);
		
		// italic
		Byte[] it = new Byte[2];
		it[0] = 0x1b;
		if(italic){
			it[1] = 0x34;
		}
		else{
			it[1] = 0x35;
		}
		AddRange(commandsToPoint,it);
		
		// reverse
		Byte[] rev = new Byte[2];
		rev[0] = 0x1b;
		if(reverse){
			rev[1] = 0x45;
		}
		else{
			rev[1] = 0x46;
		}
		AddRange(commandsToPoint,rev);
		
		
		// doubleHeight
		Byte[] r = new Byte[3];
		r[0] = 0x1b;
		r[1] = 0x5f;
		if(doubleHeight){
			r[2] = 0x31;
		}
		else{
			r[2] = 0x30;
		}
		AddRange(commandsToPoint,r);
		
		// Double width
				
		if(doubleWidth){
			commandsToPoint.add((byte)0x0F);
		}
		else{
			commandsToPoint.add((byte)0x12);
		}
		
		// char spacing left and Right
		
		Byte[] cp = new Byte[4];
		cp[0] = 0x1b;
		cp[1] = 0x69;
		// Spacing values are sent as ASCII digits by adding 0x30, so a left spacing of 2 becomes
		// 0x32; values above 9 produce non-digit bytes.
		cp[2] = (byte)(charpacingleft + 0x30);
		cp[3] = (byte)(charpacingright + 0x30);
		AddRange(commandsToPoint,cp);
		
		// relative Horizontal
				
		Byte[] rh = new Byte[3];
		rh[0] = 0x1b;
		rh[1] = 0x6c;
		// Passed through unchanged as a single raw byte.
		rh[2] = relativeHorizontal;
		AddRange(commandsToPoint,rh);
		
		// Alignment
				
		Byte[] align = new Byte[4];
		align[0] = 0x1b;
		align[1] = 0x1d;
		align[2] = 0x61;
		switch(alignment){
			// Set text alignment to left edge
			case Left:
				align[3] = 0x30;
				break;
			
			// Set text alignment to Center
			case Center:
				align[3] = 0x31;
				break;
		
			// Set text alignment to right edge
			case Right:
				align[3] = 0x32;
				break;
		}
		AddRange(commandsToPoint,align);
		
		// Add text
		for(int i = 0; i < text.length; i++){
			commandsToPoint.add(text[i]);
		}
		
		// print
		commandsToPoint.add((byte)0x0A);
		
		sendCommand(context,portName,portSettings,commandsToPoint);
		
	}
	
	/**
	 * Appends each element in order; a null addArray throws NullPointerException.
	 */
	public static void AddRange(ArrayList<Byte> startArray, Byte[] addArray){
		for (int i = 0; i < addArray.length; i++)
			startArray.add(addArray[i]);
	}
	
	/**
	 * Copies copyArray.length elements, so OriginalArray must be at least that long or an
	 * ArrayIndexOutOfBoundsException follows.
	 */
	public static void CopyArray(byte[] OriginalArray, Byte[] copyArray){
		for (int i = 0; i < copyArray.length; i++)
			copyArray[i] = OriginalArray[i];
	}
		
	/**
	 * Opens the port with a 10 second timeout and waits 100 ms. It then checks the status before
	 * writing and again after the write through the begin/end checked block. Cover open, paper
	 * empty or offline after the write are raised as exceptions. All such failures end in the same
	 * generic error dialog, so the specific messages are not shown to the user. The sleep blocks
	 * the calling thread.
	 */
	public static void sendCommand(Context context, String portName, String portSettings, ArrayList<Byte> byteList) {
	
		StarIOPort port = null;
		
		try {
			port = StarIOPort.getPort(portName, portSettings, 10000, context);

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

			StarPrinterStatus status = port.beginCheckedBlock();

			if (true == status.offline) {
				throw new StarIOPortException("A printer is offline");
			}

			byte[] commandToSendToPrinter = convertFromListByteArrayTobyteArray(byteList);
			port.writePort(commandToSendToPrinter, 0, commandToSendToPrinter.length);

			status = port.endCheckedBlock();

			if (true == status.coverOpen) {
				throw new StarIOPortException("Druckerdeckel ist offen.");
			}
			if (true == status.receiptPaperEmpty) {
				throw new StarIOPortException("Druckerpapier ist leer.");
			} 
			if (true == status.offline) {
				throw new StarIOPortException("Drucker ist offline.");
			}
		} 
		catch (StarIOPortException e) 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context); 			
			builder.setNegativeButton("OK", null);
			AlertDialog alert = builder.create();
			
			alert.setTitle("Fehler");
			alert.setMessage("Fehler beim Drucken! Überprüfen Sie, ob der Drucker eingeschaltet ist!");
			alert.setCancelable(false);
			alert.show();
			
		} 
		finally 
		{
			// The port is released whether or not printing failed.
			if (port != null) {
				try {
					StarIOPort.releasePort(port);
				} catch (StarIOPortException e) {
				}
			}
		}
	}		

	/**
	 * Unboxes each element; a null entry in the list throws NullPointerException.
	 */
	private static byte[] convertFromListByteArrayTobyteArray(List<Byte> ByteArray){
		byte[] byteArray = new byte[ByteArray.size()];
		
		for(int index = 0 ; index < byteArray.length ; index++){		
			byteArray[index] = ByteArray.get(index);
		}		
		
		return byteArray;
	}
}
