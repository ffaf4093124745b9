package at.selteria.icm5.functions;

/**
 * The sign is dropped by convert; latitudeRef and longitudeRef supply the hemisphere separately.
 */
public class Gps {
    /**
     * Shared buffer reused by every call, which is why convert locks on Gps.class.
     */
    private static StringBuilder sb = new StringBuilder(20);

    /**
     * Returns a String in the rational DMS form "degrees/1,minutes/1,seconds*1000/1000,"
     * corresponding to the value for latitude or longitude
     *
     * @param coordinate is decimal format coordinate value (only latitude or longitude)
     * @return Latitude or Longitude in the rational DMS form
     */
    public static final String convert(double coordinate) {
        synchronized (Gps.class) {
            coordinate = Math.abs(coordinate);
            int degree = (int) coordinate;
            coordinate *= 60;
            coordinate -= (degree * 60.0d);
            int minute = (int) coordinate;
            coordinate *= 60;
            coordinate -= (minute * 60.0d);
            // Example: 48.2085 gives 48 degrees, 12.51 then 12 minutes, 30.6 seconds, so
            // "48/1,12/1,30600/1000,". Truncation can make the last field one lower.
            int second = (int) (coordinate * 1000.0d);

            sb.setLength(0);
            sb.append(degree);
            sb.append("/1,");
            sb.append(minute);
            sb.append("/1,");
            sb.append(second);
            sb.append("/1000,");
            return sb.toString();
        }
    }

    /**
     * Returns a String identifing latitude reference, with "N" for positive values (north)
     * and "S" for negative values.
     *
     * @param latitude is latitude coordinate in decimal format.
     */
    public static String latitudeRef(double latitude) {
        // Zero counts as north.
        return latitude < 0.0d ? "S" : "N";
    }

    /**
     * Returns a string identifing longitude reference, with "E" (east) for positive
     * values and "W" (west) for negative values.
     *
     * @param longitude is longitude coordinate in decimal format.
     */
    public static String longitudeRef(double longitude) {
        // Zero counts as east.
        return longitude < 0.0d ? "W" : "E";
    }
}
