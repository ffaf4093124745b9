package at.selteria.icm5.classes;

import java.util.Calendar;

/**
 * A position entry of the tracking timeline; sorted by its timestamp.
 */
public class GeoLocationTimestamp {

    private Calendar timestamp;

    public GeoLocationTimestamp(Calendar timestamp) {
        this.timestamp = timestamp;
    }

    public Calendar getTimestamp() {
        return timestamp;
    }
}
