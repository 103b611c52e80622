// Stand-in of Google Play services' Place, for running under Robolectric: only the address that
// the stand-in picker returns.
package com.google.android.gms.location.places;

public interface Place {
    CharSequence getAddress();
}
