package at.selteria.icm5.base;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application; gives code without a Context of its own the application context.
 */
public class BaseApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
