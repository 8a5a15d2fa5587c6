package com.dalsatix.android.gaiagps.lite.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashScreenActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // clear the window background, then hand off to the home activity
        getWindow().setBackgroundDrawable( null );
        
        // The context only names the target class; the intent's action and data (e.g. a download
        // notification's) go on to the home activity. This activity is not finished, so it stays on
        // the back stack, until it comes back into view (onRestart).
        Intent homeIntent = new Intent( getBaseContext(), HomeActivity.class );
        homeIntent.setAction( getIntent().getAction() );
        homeIntent.setData( getIntent().getData() );
        startActivity( homeIntent );
    }

    /** The screens above have closed: leave too, rather than show this blank window. */
    @Override
    protected void onRestart() {
        super.onRestart();
        finish();
    }
}
