// Stand-in of Google Play services' PlaceAutocomplete, for running under Robolectric: the intent
// opens the stand-in PlaceAutocompleteActivity, where a city is typed instead of searched.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.location.places.AutocompleteFilter;

public final class PlaceAutocomplete {

    public static final int MODE_FULLSCREEN = 1;

    private PlaceAutocomplete() {
    }

    public static final class IntentBuilder {
        private final int mode;
        private AutocompleteFilter filter;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            this.filter = filter;
            return this;
        }

        public Intent build(Activity activity) {
            return new Intent(activity, PlaceAutocompleteActivity.class);
        }
    }
}
