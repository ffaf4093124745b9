package at.selteria.icm5.functions;

import java.text.NumberFormat;

/**
 * Number texts in the device's locale.
 */
public class FormatHelper {

	// fixed number of decimals, e.g. (2.25, 1) -> "2,3"; null gives ""
	public static String toString(Double value, int decimals) {
		if (value == null) return "";
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits(decimals);
		nf.setMaximumFractionDigits(decimals);
		return nf.format(value);
	}

	// without trailing zeros, e.g. 2.0 -> "2", 2.50 -> "2,5"; null gives ""
	public static String toStringRemoveZero(Double value) {
		if (value == null) return "";
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits(0);
		nf.setMaximumFractionDigits(10);
		return nf.format(value);
	}
}
