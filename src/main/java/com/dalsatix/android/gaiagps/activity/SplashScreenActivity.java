package com.dalsatix.android.gaiagps.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalsatix.android.gaiagps.maps.MapActivity;

public class SplashScreenActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // clear the window background, then hand off to the map activity
        getWindow().setBackgroundDrawable( null );
        
        // The context only names the target class. This activity is not finished, so it stays on
        // the back stack.
        Intent mapsIntent = new Intent( getBaseContext(), MapActivity.class );
        startActivity( mapsIntent );
    }
}
