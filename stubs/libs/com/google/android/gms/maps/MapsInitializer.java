// Stand-in of Google Maps (see GoogleMap): nothing needs initialising; answers success (0).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
