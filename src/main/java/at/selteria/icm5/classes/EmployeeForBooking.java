/*
 * Holds an employee record for a booking screen, with a flag for whether it is active. A second
 * flag, showTeam, starts false and can only be changed through its setter.
 */
package at.selteria.icm5.classes;

import at.selteria.icm5.data.EmployeeData;

public class EmployeeForBooking {

    EmployeeData employeeData;

    boolean active = false;

    boolean showTeam = false;

    public EmployeeForBooking(EmployeeData employeeData, boolean active)
    {
        this.employeeData = employeeData;
        this.active = active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setShowTeam(boolean showTeam) {
        this.showTeam = showTeam;
    }

    public void setEmployeeData(EmployeeData employeeData) {
        this.employeeData = employeeData;
    }

    public boolean isActive() {
        return active;
    }

    public boolean showTeam() {
        return showTeam;
    }

    public EmployeeData getEmployeeData() {
        return employeeData;
    }
}
