/*
 * Pairs a generics record with an active flag for a booking selection. The flag is set at
 * construction and can be toggled later.
 */
package at.selteria.icm5.classes;

import at.selteria.icm5.data.GenericsData;

public class GenericForBooking {

    GenericsData genericsData;

    boolean active = false;

    public GenericForBooking(GenericsData genericsData, boolean active)
    {
        this.genericsData = genericsData;
        this.active = active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setGenericsData(GenericsData genericsData) {
        this.genericsData = genericsData;
    }

    public boolean isActive() {
        return active;
    }

    public GenericsData getGenericsData() {
        return genericsData;
    }
}
