// Stand-in for Google Play services' GoogleApiAvailability, which no reachable registry serves:
// only the client library's version code.
package com.google.android.gms.common;

public class GoogleApiAvailability {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 8487000;
}
