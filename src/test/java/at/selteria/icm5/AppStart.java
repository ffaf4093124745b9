package at.selteria.icm5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import at.selteria.icm5.activities.Catalog;
import at.selteria.icm5.activities.Login;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command (not part of the test run): starts the stand-in server with its sample
 * data, launches the app from the launcher intent, signs in with -Dstart.user / -Dstart.password
 * (with several profiles it takes the first one offered) and prints the screen reached, its visible
 * texts and a screenshot of its window (target/app-start.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "de-rAT") // the device of an Austrian user
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        Login login = startLogin();
        signIn(login, System.getProperty("start.user", MAX), System.getProperty("start.password", MAX_PASSWORD));
        Activity screen = next(login);
        if (screen instanceof Catalog) {
            ListView rows = screen.findViewById(R.id.listView);
            rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getItemIdAtPosition(0));
            login.onActivityResult(0, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            screen = next(login);
        }
        Activity shown = screen;
        waitFor("the screen's data", () -> shown.findViewById(R.id.imageLoading) == null || !shown.findViewById(R.id.imageLoading).isShown());

        View window = screen.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        visibleTexts(window, texts);
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File png = new File("target/app-start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Activity: " + screen.getClass().getName());
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Meldung: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Sichtbare Texte:");
        for (String t : texts) System.out.println("  " + t);
        System.out.println("Bildschirmfoto: " + png.getAbsolutePath());
    }

    /** The screen the login starts next, or the login itself when it answers with a message. */
    private static Activity next(Login login) {
        Intent[] next = new Intent[1];
        waitFor("the next screen", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
                || (ShadowToast.getTextOfLatestToast() != null && login.findViewById(R.id.login_button).isShown()));
        return next[0] == null ? login : start(next[0]);
    }

    private static void visibleTexts(View v, List<String> texts) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getGlobalVisibleRect(new Rect())) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visibleTexts(((ViewGroup) v).getChildAt(i), texts);
    }
}
