// Stand-in of Google Play services' PlacePicker, for running under Robolectric: reads back the
// city that the stand-in PlaceAutocompleteActivity returned.
package com.google.android.gms.location.places.ui;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;

public final class PlacePicker {

    private PlacePicker() {
    }

    public static Place getPlace(Context context, Intent data) {
        String address = data.getStringExtra(PlaceAutocompleteActivity.EXTRA_ADDRESS);
        return () -> address;
    }
}
