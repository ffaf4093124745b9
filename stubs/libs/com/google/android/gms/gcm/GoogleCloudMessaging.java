// Stand-in of Google Cloud Messaging (play-services-gcm; push needs Google's servers): the app
// only declares a field of this type, so the class holds nothing.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
}
