package at.selteria.icm5;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import at.selteria.icm5.activities.AssignmentsDrawer;
import at.selteria.icm5.activities.Login;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void userWithOneProfileLandsInFirstModule() {
        Login login = startLogin();
        signIn(login, MAX, MAX_PASSWORD);
        Intent started = nextStarted(login);
        assertEquals(AssignmentsDrawer.class.getName(), started.getComponent().getClassName());
    }
}
