// Stand-in of Google Play services' place search screen, for running under Robolectric: a city is
// typed into a field and "OK" returns it with RESULT_OK, which PlacePicker.getPlace reads back.
// The views are built in code, so the screen needs no resources.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PlaceAutocompleteActivity extends Activity {

    static final String EXTRA_ADDRESS = "place_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EditText cityField = new EditText(this);
        cityField.setHint("City");
        cityField.setSingleLine(true);

        Button okButton = new Button(this);
        okButton.setText("OK");
        okButton.setOnClickListener(view -> {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ADDRESS, cityField.getText().toString()));
            finish();
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(cityField);
        layout.addView(okButton);
        setContentView(layout);
    }
}
