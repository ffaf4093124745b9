package at.selteria.icm5;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.selteria.icm5.activities.AssignmentsDrawer;
import at.selteria.icm5.activities.Bookings;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void userWithOneProfileLandsInFirstModuleWithTheDrawerOfItsModules() {
        AssignmentsDrawer first = signInToFirstModule(MAX, MAX_PASSWORD);
        assertTrue(drawerItem(first, "bookings").isVisible());
        assertFalse(drawerItem(first, "nfcterminal").isVisible());
        assertTrue(openFromDrawer(first, "bookings") instanceof Bookings);
    }
}
