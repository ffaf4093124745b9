/*
 * Static helpers used across the app: hashing and hex formatting, geographic distance, address and
 * user-name formatting, JSON and Bundle access, image-attachment loading, NFC tag IDs,
 * connectivity and power checks, and numeric rounding. The app's default SharedPreferences serve
 * as shared state. Timestamps written by StoreTimestamp are read back by StoredTimestampExceeds,
 * ShouldAddLoadData reads and rewrites its own key, and generateGUID caches its result under
 * deviceGuid. Image loading goes from a local PNG file through BitmapHelper to an ImageView. If
 * the file is missing, it starts a Syncer download that calls the loader again on success. Many
 * helpers catch exceptions and return a default such as an empty string, null, false or 0.
 */
package at.selteria.icm5.functions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import at.selteria.icm5.BuildConfig;
import at.selteria.icm5.R;
import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.global.Defaults;
import at.selteria.icm5.sync.Syncer;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class Functions {

	/**
	 * Lookup table for ByteArrayToHexString, indexed by a 4-bit nibble value; its upper-case
	 * letters make that method's output upper case.
	 */
	private static final char[] stHex = new char[] { '0', '1', '2', '3', '4',
			'5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Hashes the password, upper-cases that hex, appends it to the username, hashes the result and
	 * upper-cases it again, so the same credentials always give the same 32-character string.
	 */
	public static String GenerateUserHash(String username, String password) {
		return Functions.md5(username + Functions.md5(password).toUpperCase())
				.toUpperCase();
	}

	/**
	 * Returns the MD5 of the string's bytes in the platform default charset, as 32 lower-case hex
	 * characters, or an empty string if MD5 is unavailable.
	 */
	public static String md5(String s) {

		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns a negative byte into 0 to 255; a value below 16 gives
				// one digit, which the loop pads, so 0x0A becomes "0a".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Each byte becomes two upper-case hex characters, high nibble first, so {0x0A, 0xFF} gives
	 * "0AFF"; an empty array gives an empty string.
	 */
	public static String ByteArrayToHexString(byte[] bytes) {
		char[] result = new char[bytes.length * 2];

		int b;
		int i = 0, j = 0;

		for (; i < bytes.length; i++) {
			b = bytes[i] & 0xff;
			result[j++] = stHex[b >> 4 & 0x0f];
			result[j++] = stHex[b & 0x0f];
		}
		return new String(result);
	}

	/**
	 * Lower-cases the input and adds a space after every second character, so "ABCD" becomes "ab
	 * cd " with a trailing space; an odd length leaves the last character unpaired.
	 */
	public static String formatHex(String hex) {
		char[] bytes = hex.toLowerCase().toCharArray();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			builder.append(bytes[i]);
			if (i != 0 && (i + 1) % 2 == 0) {
				builder.append(" ");
			}
		}
		return builder.toString();
	}

	/**
	 * Uses only the top 64 bits of a random UUID. Dividing by 10000 first means the value can
	 * never be Long.MIN_VALUE, so Math.abs always returns a non-negative number.
	 */
	public static long GenerateId() {
		UUID idOne = UUID.randomUUID();

		long b = idOne.getMostSignificantBits();
		b = b / 10000;
		return Math.abs(Long.valueOf(b).longValue());
	}

	/**
	 * The hash is computed once and cached under "deviceGuid", so later calls return the stored
	 * value without touching Wi-Fi.
	 */
	public static String generateGUID(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String value = preferences.getString("deviceGuid", "");
		if (!value.isEmpty())
			return value;

		// Fallback kept when no MAC can be read below, so the stored hash is then the MD5 of this
		// fixed string.
		String mac = "02:00:00:00:00:00";
		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMan.getConnectionInfo();
		// Turns Wi-Fi on if it is off. wifiInfo was already fetched above, before this call.
		if (!wifiMan.isWifiEnabled()) {
			wifiMan.setWifiEnabled(true);
		}

		if (Build.VERSION.SDK_INT < 23) {
			mac = wifiInfo.getMacAddress();
		} else {
			try {
				// From API 23 the MAC is taken from the interface named wlan0; any exception while
				// scanning leaves mac at its last value.
				List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
				for (NetworkInterface nif : all) {
					if (!nif.getName().equalsIgnoreCase("wlan0"))
						continue;

					byte[] macBytes = nif.getHardwareAddress();
					if (macBytes == null) {
						mac = "";
					}

					StringBuilder res1 = new StringBuilder();
					for (byte b : macBytes) {
						// Bytes are not zero-padded and are joined with colons, so 0x0A becomes
						// "a" before the final upper-casing.
						res1.append(Integer.toHexString(b & 0xFF) + ":");
					}

					if (res1.length() > 0) {
						res1.deleteCharAt(res1.length() - 1);
					}
					mac = res1.toString().toUpperCase();
				}
			} catch (Exception ex) {
			}
		}

		// commit writes synchronously, so the cached value exists before the method returns.
		Editor editor = preferences.edit();
		editor.putString("deviceGuid", md5(mac));
		editor.commit();
		return md5(mac);
	}

	/**
	 * Joins every line of the file with no separator, so line breaks are dropped; an empty file
	 * gives "".
	 */
	public static String readGuid(String fileName) throws Exception {
		String line = "";
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		String readLine = reader.readLine();

		while (readLine != null) {
			line = line + readLine;
			readLine = reader.readLine();
		}

		reader.close();
		return line;
	}

	// :: This Function converts decimal degrees to radians :://
	private static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	/**
	 * Spherical law of cosines. The central angle is converted to degrees, multiplied by 60 to get
	 * arc minutes, then scaled by the constant factor.
	 */
	public static Double DistanceMeter(Double lat1, Double lon1, Double lat2, Double lon2) {
		double theta, dist;
		theta = lon1 - lon2;
		dist = Math.sin(deg2rad(lat1))
				* Math.sin(deg2rad(lat2))
				+ Math.cos(deg2rad(lat1))
				* Math.cos(deg2rad(lat2))
				* Math.cos(deg2rad(theta));
		// If rounding pushes the cosine slightly above 1 for nearly identical points, acos returns
		// NaN; NaN > 0 is false, so the method returns 0.
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		dist = dist * 60 * 1853.159616;

		if (dist > 0) {
			return dist;
		} else {
			return (double) 0;
		}
	}

	// :: This function converts radians to decimal degrees :://
	private static double rad2deg(double rad) {
		return (rad / Math.PI * 180.0);
	}

	/**
	 * Dumps the current logcat buffer and keeps only the lines in which the regex finds a match,
	 * each ending in a newline; on IOException it returns "".
	 */
	public static String LogCat(String pattern) {
		Process process = null;
		BufferedReader bufferedReader = null;
		try {

			process = Runtime.getRuntime().exec("logcat -d");
			bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			StringBuilder log = new StringBuilder();
			String line = "";
			Pattern pat = Pattern.compile(pattern, 0);

			while ((line = bufferedReader.readLine()) != null) {
				if (pat != null && !pat.matcher(line).find())
					continue;

				log.append(line);
				log.append('\n');
			}
			bufferedReader.close();

			return log.toString();

		} catch (IOException e) {
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
				}
			}
			// Destroying the process releases the logcat child whether the read succeeded or not.
			if (process != null)
				process.destroy();
		}
		return "";
	}

	/**
	 * Builds "address, zip city" and leaves out empty parts and their separators. For example
	 * ("A", "Z", "C") gives "A, Z C", (null, null, "C") gives "C" and ("A", "", "") gives "A".
	 */
	public static String getAddress(String camAddress, String camZip,
			String camCity) {
		String s = "";

		if (camAddress == null) {
			camAddress = "";
		}
		if (camCity == null) {
			camCity = "";
		}
		if (camZip == null) {
			camZip = "";
		}

		camZip = camZip.trim();
		if (!camZip.equals("")) {
			camZip += " ";
		}

		s = camZip + camCity.trim();

		camAddress = camAddress.trim();

		if (!camAddress.equals("") && !s.equals("")) {
			s = ", " + s;
		}

		s = camAddress + s;
		return s;
	}

	/**
	 * Names of 5 characters or fewer, and null, are returned unchanged.
	 */
	public static String getUserShort(String user) {

		try {
			if (user != null && !user.isEmpty() && user.length() > 5) {
				// "abcde fgh" gives "Abcd" plus "F", that is "AbcdF". If the first word has fewer
				// than 4 characters, substring throws, the exception is caught and the original
				// name is returned.
				if (user.contains(" ")) {
					String sFirst = user.split(" ")[0].toLowerCase().substring(
							0, 4);
					String sLast = user.split(" ")[1].toUpperCase();

					sFirst = sFirst.substring(0, 1).toUpperCase()
							+ sFirst.substring(1);
					sLast = sLast.substring(0, 1);

					user = sFirst + sLast;
				} else {
					// A name without a space is cut to its first 5 characters.
					user = user.substring(0, 5);
				}
			}
		} catch (Exception ex) {

		}

		return user;
	}

	/**
	 * used for all optString with "" as default
	 */
	public static String optString(JSONObject json, String key) {
		return optString(json, key, "");
	}

	public static String optString(JSONObject json, String key,
			String defaultVal) {
		// isNull is true for both a missing key and a JSON null, so either case yields defaultVal
		// instead of the text form of null.
		if (json.isNull(key))
			return defaultVal;

		return json.optString(key, defaultVal);
	}

	public static String optString(JsonObject json, String key, String defaultVal) {
		// Gson variant: a null object, a missing key or a JsonNull value all return defaultVal.
		if (json == null || json.isJsonNull()
				|| json.get(key) == null || json.get(key).isJsonNull())
			return defaultVal;

		return json.get(key).getAsString();
	}

	public static String GenerateImagePath(String dirPath) {
		return GenerateImagePath(dirPath, "");
	}

	/**
	 * An empty fileName is replaced by the current epoch milliseconds plus ".jpg". A null fileName
	 * throws inside the try and returns "".
	 */
	public static String GenerateImagePath(String dirPath, String fileName) {

		final String dir = dirPath;
		String path = "";
		try {

			String newFileName = String.format("%d.jpg", System.currentTimeMillis());

			path = dir + "/" + (fileName.isEmpty() ? newFileName : fileName);

			// Creates the directory if needed. The path is returned even if mkdirs fails, so
			// callers get a path whose directory may not exist.
			if (!new File(dir).exists()) {
				new File(dir + "/").mkdirs();
			}

		} catch (Exception ex) {
		}
		return path;
	}

	/**
	 * Looks for "<id>.png" under files/ICM5/Images in the app's internal storage and returns null
	 * when the file does not exist.
	 */
	public static Drawable LoadImageAttachment(long AttachmentID) {

		String iname = String.valueOf(AttachmentID) + ".png";
		String dirPath = BaseApplication.getAppContext().getFilesDir()
				.toString()
				+ "/ICM5/Images";

		File pathname = new File(dirPath);
		File file = new File(pathname, iname);

		if (file.exists()) {
			return Drawable.createFromPath(file.getAbsolutePath());
		}

		return null;
	}

	public static void LoadImageAttachment(final Context ctx,
			final ImageView imageView, final Long attId, final int width,
			final int height) {

		// Defaults to not resizing the view's height.
		LoadImageAttachment(ctx, imageView, attId, width, height, false);
	}

	public static void LoadImageAttachment(final Context ctx,
			final ImageView imageView, final Long attId, final int width,
			final int height, final boolean sizeimg) {

		// Defaults the placeholder to R.drawable.download_image.
		LoadImageAttachment(ctx, imageView, attId, width, height,  sizeimg, R.drawable.download_image);
	}

	public static void LoadImageAttachment(final Context ctx,
			final ImageView imageView, final Long attId, final int width,
			final int height, final boolean sizeimg, final int drawable) {
		try {

			String iname = attId + ".png";

			String dirPath = BaseApplication.getAppContext().getFilesDir()
					.toString()
					+ "/ICM5/Images";

			File pathname = new File(dirPath);
			File file = new File(pathname, iname);

			// GetBitmap receives the width and height bounds, and the result is then scaled to the
			// target width. A decode that returns null shows the placeholder instead.
			if (file.exists()) {
				final Bitmap bitmap = BitmapHelper.GetBitmap(
						file.getAbsolutePath(), width, height);

				if (bitmap != null) {
					final Bitmap scaledBitmap = BitmapHelper.Scale(bitmap,
							width);

					try {

						((Activity) ctx).runOnUiThread(new Runnable() {
							public void run() {

								imageView.setImageBitmap(scaledBitmap);

								// With sizeimg, the layout height is set to the scaled bitmap's
								// height so the view fits the image.
								if ( sizeimg )
									imageView.getLayoutParams().height = scaledBitmap.getHeight();
							}
						});

					} catch (Exception e) {
						imageView.setImageBitmap(scaledBitmap);

						if ( sizeimg )
							imageView.getLayoutParams().height = scaledBitmap.getHeight();
					}
				} else {
					imageView.setImageResource(drawable);
				}

			} else {
				// Shows the placeholder while the attachment downloads. After a successful
				// download the method calls itself again, and the file check above then finds the
				// new file.
				imageView
						.setImageResource(drawable);
				Syncer.DownloadAttachments(ctx, String.valueOf(attId),
						new Syncer.OnCallback() {
							@Override
							public void onCallback(F5Return status) {
								if (!status.isError()) {
									LoadImageAttachment(ctx, imageView, attId,
											width, height, sizeimg, drawable);
								}
							}
						});
			}
		} catch (Exception ex) {
			Log.e("ICM5", "Functions/LoadImageAttachment", ex);
		}
	}

	/**
	 * get a String from SharedPreferences with "" as default
	 */
	public static String getSharedString(Context ctx, String key) {
		return getSharedString(ctx, key, "");
	}

	public static String getSharedString(Context ctx, String key,
			String defaultVal) {

		String value = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString(key, defaultVal);
		return value;
	}

	/**
	 * A read that throws, for example when the key holds a value of another type, falls back to
	 * defaultVal.
	 */
	public static Boolean getSharedBoolean(Context ctx, String key,
			boolean defaultVal) {
		Boolean bValue;
		try {
			bValue = PreferenceManager.getDefaultSharedPreferences(ctx)
					.getBoolean(key, defaultVal);
		} catch (Exception ex) {
			bValue = defaultVal;
		}

		return bValue;
	}

	/**
	 * A missing key reads as 0, which StoredTimestampExceeds treats as never stored.
	 */
	public static Long getSharedLong(Context ctx, String key) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getLong(key,
				0);
	}

	public static Integer getSharedInteger(Context ctx, String key) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(key, 0);
	}

	public static Integer getSharedInteger(Context ctx, String key,int defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(key, defaultValue);
	}

	public static String getSharedUserHash(Context ctx) {
		return getSharedString(ctx, "UserHash");
	}

	/**
	 * store a String in SharedPreferences
	 */
	public static void setSharedString(Context ctx, String key, String value) {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();

	}

	public static void setSharedLong(Context ctx, String key, long value) {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		Editor editor = preferences.edit();
		editor.putLong(key, value);
		editor.commit();

	}

	public static void setSharedBoolean(Context ctx, String key, boolean value) {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();

	}

	public static void setSharedInteger(Context ctx, String key, int value) {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();

	}

	public static void removeSharedKey(Context ctx, String key) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		Editor editor = preferences.edit();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * FileOutputStream truncates dest before the whole source, from position 0 to its size, is
	 * transferred. Both channels are closed in finally; if opening dest fails, only the input
	 * channel is closed.
	 */
	public static void copyFileUsingFileChannels(File source, File dest)
			throws IOException {
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try {
			inputChannel = new FileInputStream(source).getChannel();
			outputChannel = new FileOutputStream(dest).getChannel();
			outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
		} finally {
			if (inputChannel != null)
				inputChannel.close();
			if (outputChannel != null)
				outputChannel.close();
		}
	}

	/**
	 * For TAG_DISCOVERED the ID comes from EXTRA_ID; for TECH and NDEF intents it comes from the
	 * Tag parcelable. Other actions, or any exception such as a missing extra, return null.
	 */
	public static String ResolveNFCIntent(Intent intent) {

		try {
			final String action = intent.getAction();
			if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
				return ByteArrayToHexString(intent
						.getByteArrayExtra(NfcAdapter.EXTRA_ID));

			} else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
					|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

				Tag tag = intent.<Tag>getParcelableExtra(NfcAdapter.EXTRA_TAG);
				return ByteArrayToHexString(tag.getId());
			}
		} catch (Exception ex) {
			return null;
		}

		return null;
	}

	public static boolean isOnline(Context ctx) {

		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			try {
				// An active network counts as online when it is connected or connecting, or when
				// its type name is "ETH"; without an active network the result is false.
				if (ni.isConnectedOrConnecting() || ni.getTypeName().equals("ETH"))
					return true;
			} catch (Exception ex) {
			}
		}
		return false;
	}

	public static boolean isDebuggable(Context ctx) {
		return 0 != (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
	}

	/**
	 * Returns the first object whose property, read as a string, equals value, so "5" matches the
	 * number 5. An element that is not an object throws, the search stops and null is returned.
	 */
	public static JSONObject findInArray(JSONArray array, String property, String value) {

		try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject _tmp = array.getJSONObject(i);
                if (_tmp.has(property) && _tmp.optString(property).equals(value))
                    return _tmp;
            }
		} catch (Exception ex) {
		}

		return null;
	}

	public static Double roundUpToNextNote(Double d) {
		return roundUpToNextNote(d, false);
	}

	/**
	 * Rounds up to the next multiple of 5. For example, 23 gives x near 3 and diff near 2,
	 * returning about 25; 27 returns about 30.
	 */
	public static Double roundUpToNextNote(Double d, boolean centsPerfect) {

		double tenth = d / 10;
		double x = tenth - Math.floor(tenth);
		double diff = 0;

		x = x * 10;

		// Exact multiples of 5 are returned unchanged. With centsPerfect, a multiple of 10 such as
		// 20 has x equal to 0, falls to the last branch and becomes 25, while 25 still gets a diff
		// of 0.
		if ( !centsPerfect && ( x == 0 || x == 5 || x == 10 ) ) {
			return d;
		} else if ( x > 5 ) {
			diff = 10 - x;
		} else {
			diff = 5 - x;
		}

		return d + diff;
	}

	/**
	 * Returns null for text that is not a valid int, including null input, because parseInt throws
	 * NumberFormatException for both.
	 */
	public static Integer tryParseInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Long tryParseLong(String value) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Double tryParseDouble(String value) {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Keys whose values JSONObject rejects, such as NaN doubles, are skipped, and the rest of the
	 * bundle is still serialized.
	 */
	public static String bundleToJsonString(Bundle bundle) {
		JSONObject jObj = new JSONObject();
		for (String key : bundle.keySet()) {
			try {
				jObj.put(key, bundle.get(key));
			} catch (JSONException e) {
			}
		}
		return jObj.toString();
	}

	/**
	 * Multiplies by 10 to the power of scale, rounds half up and divides back, so 1.2345 with
	 * scale 2 gives 123 / 100 = 1.23. A scale of 0 or less rounds to a whole number.
	 */
	public static Double round(final Double value, final int scale) {
		Double pow = 1.0;
		for (int i = 0; i < scale; i++)
			pow *= 10;
		double tmp = Math.round(value * pow);
		return tmp / pow;
	}

	public static int getResource(int id) {
		// When the build flag IS_MR is set, the tracking label is swapped for R.string.mrgis;
		// every other id is passed through unchanged.
		if (id == R.string.tracking && BuildConfig.IS_MR)
			return R.string.mrgis;

		return id;
	}

	public static String getString(Context ctx, int id) {
		return ctx.getResources().getString(getResource(id));
	}

	public static String nvl(String value) {
		if (value == null) {
			return "";
		}

		return value;
	}

	public static String nvl(String value, String failover) {
		if (value == null) {
			return failover;
		}

		return value;
	}

	/**
	 * Strips matching suffixes repeatedly until none is left, so ("a,;,", ",", ";") gives "a,;",
	 * then "a,", then "a".
	 */
	public static String trimEnd(String s, String... items) {
		Boolean found = true;
		while ( found ) {
			found = false;
			for ( int i = 0; i < items.length; i++ ) {
				if ( s.endsWith( items[i] ) ) {
					s = s.substring( 0, s.length() - items[i].length() );
					found = true;
				}
			}
		}
		return s;
	}

	/**
	 * Below API 23 there is no battery-optimization setting, so the method reports false.
	 */
	public static Boolean isBatteryOptimizationOn(Context ctx) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String packageName = ctx.getPackageName();
			PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			return !pm.isIgnoringBatteryOptimizations(packageName);
		}
		return false;
	}

	public static void StoreTimestamp(Context ctx, String tsKey) {
		Functions.setSharedLong( ctx, tsKey, Calendar.getInstance().getTimeInMillis() );
	}

	/**
	 * Returns true when no timestamp is stored (0), or when more than duration milliseconds have
	 * passed since it was stored.
	 */
	public static Boolean StoredTimestampExceeds(Context ctx, String tsKey, Long duration) {

		long ts = Functions.getSharedLong( ctx, tsKey );
		if(ts == 0) {
			return true;
		}

		long tsDiff = Calendar.getInstance().getTimeInMillis() - ts;
		if ( tsDiff > duration ) {
			return true;
		}

		return false;
	}

	/**
	 * Stops at the first denied result; an empty array returns true.
	 */
	public static boolean allPermissionsGranted(int[] grantResults) {
		boolean allgranted = true;
		for ( int i = 0; i < grantResults.length; ++i ) {
			allgranted = allgranted && grantResults[i] == PackageManager.PERMISSION_GRANTED;
			if ( !allgranted ) {
				break;
			}
		}
		return allgranted;
	}

	public static void IgnoreShouldAddLoadData(Context ctx, String keyLast) {
		// Removes the stored key, so the next ShouldAddLoadData call reads 0 for it.
		removeSharedKey( ctx, keyLast );
	}

	public static boolean ShouldAddLoadData(Context ctx, String keyLast, boolean fromTracking, boolean manually) {
		Long dateLastSync = Functions.getSharedLong( ctx, keyLast );
		DF.GetHours( dateLastSync, DF.ToLong() );
		// The DF.GetHours result times 60 is compared against the profile value
		// LAST_SYNC_CALLED_MINUTES, which falls back to Defaults.LAST_SYNC_CALLED_MINUTES.
		double minutesSinceSync = DF.GetHours( dateLastSync, DF.ToLong() ) * 60;
		double syncCallIntervalInMins = ProfileKeyData.GetIntValue( ctx, "LAST_SYNC_CALLED_MINUTES", Defaults.LAST_SYNC_CALLED_MINUTES );
		boolean isAddLoadDataCall = minutesSinceSync < syncCallIntervalInMins;
		// The call goes ahead when the interval has been reached, or when it comes from tracking
		// or was triggered manually.
		boolean shouldAdd = !isAddLoadDataCall || fromTracking || manually;

		if ( shouldAdd ) {
			// Only a call that goes ahead stores DF.ToLong() as the new last time, so a skipped
			// call does not restart the interval.
			Functions.setSharedLong( ctx, keyLast, DF.ToLong() );
		}
		return shouldAdd;
	}
}
