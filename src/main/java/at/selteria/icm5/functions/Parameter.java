package at.selteria.icm5.functions;

import android.content.Intent;
import android.os.Bundle;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands objects from one screen to the next: SetParameter keeps the object and returns an id that
 * travels as the "parameterId" extra, GetParameter returns the object for that id. The objects
 * stay kept, so a recreated screen can read its parameter again.
 */
public class Parameter {

	public static final String EXTRA = "parameterId";

	private static final Hashtable<String, Object> parameters = new Hashtable<>();
	private static final AtomicLong counter = new AtomicLong();

	public static String SetParameter(Object value) {
		String id = "P" + counter.incrementAndGet();
		if (value != null)
			parameters.put(id, value);
		return id;
	}

	public static void SetParameter(Intent intent, Object value) {
		intent.putExtra(EXTRA, SetParameter(value));
	}

	public static Object GetParameter(String id) {
		if (id == null) return null;
		return parameters.get(id);
	}

	public static Object GetParameter(Bundle extras) {
		if (extras == null) return null;
		return GetParameter(extras.getString(EXTRA));
	}

	public static Object GetParameter(Intent intent) {
		if (intent == null) return null;
		return GetParameter(intent.getStringExtra(EXTRA));
	}
}
