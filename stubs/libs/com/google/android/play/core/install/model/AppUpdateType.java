// Stand-in of Play Core's update types (in-app update store service, not served).
package com.google.android.play.core.install.model;

public class AppUpdateType {
    public static final int IMMEDIATE = 1;
}
