/*
 * Shows the splash screen: it applies the stored language and the night or day theme, then hosts a
 * SplashScreenFragment that loads the database and calls back startActivity when loading is done.
 * The fragment is looked up by the "Sd" tag, so a recreated activity reattaches itself as listener
 * instead of adding a second fragment. Navigation to homeActivityClass happens on one of two
 * paths: from the callback while the activity is in the foreground, or in onResume when the
 * fragment's delayed runnable already ran while paused. The static fields are shared by every
 * instance of this activity.
 */
package com.bravolor.mainmodel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.LanguageContextWrapper;
import com.bravolor.mainmodel.helper.LanguageManager;
import com.bravolor.model.R;

import io.fabric.sdk.android.Fabric;

public class SplashScreenActivity extends AppCompatActivity implements SplashScreenFragment.ActivityListener {

    /**
     * Set in onPause and cleared in onResume; while true, startActivity does nothing and the jump
     * is left to onResume.
     */
    static boolean isInBackground;
    static String defaultName="jordan";
    /**
     * Holds the most recently created instance, so after a recreation finish() closes the live
     * activity, not the destroyed one that started the fragment.
     */
    static Activity currentActivity;
    /**
     * Target of both navigation paths; public and non-final, so another activity class can be put
     * in its place.
     */
    public Class homeActivityClass=MainActivity.class;
    /**========================================
     * Life Cycle
     ========================================**/
    @Override
    protected void attachBaseContext(Context base) {
        // LanguageManager is initialised before getLanguage is read, so the wrapped base context
        // resolves all resources of this activity in the stored language.
        LanguageManager.init(base);
        super.attachBaseContext(LanguageContextWrapper.wrap(base,LanguageManager.getLanguage(base)));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try {
            // A failure while setting up crash reporting is only printed, so the splash screen
            // still starts.
            Fabric.with(this, new Crashlytics());
        } catch (Exception e) {
            e.printStackTrace();
        }

        /** --------------
         * Configuration
         ------------------**/
        if(Configuration.isNightModeEnabled(getApplicationContext()))
            Configuration.setTheme(true, SplashScreenActivity.this);
        else
            Configuration.setTheme(false, SplashScreenActivity.this);
        /**-----------------
         * Configuration end
         --------------------**/
        setContentView(R.layout.activity_splashscreen);

        currentActivity = this;

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.framelayout);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Sd");

        // On a configuration change the fragment is found by tag; only its listener is refreshed,
        // because it would otherwise still point at the destroyed activity.
        if(fragment==null){
            SplashScreenFragment splashScreenFragment = SplashScreenFragment.newInstance();
            splashScreenFragment.listener = this;
            getSupportFragmentManager().beginTransaction().add(frameLayout.getId(),splashScreenFragment,"Sd").commit();
        }
        else
            ((SplashScreenFragment)fragment).listener = this;

    }

    @Override
    protected void onPause() {
        super.onPause();
        isInBackground = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInBackground = false;

        // Covers the case where the fragment's runnable fired while paused: it set
        // isHandlerRunned, but startActivity returned early because isInBackground was true.
        if(SplashScreenFragment.isHandlerRunned) {
            startActivity(new Intent(SplashScreenActivity.this, homeActivityClass));
            currentActivity.finish();
        }
    }

    /**========================================
     * Life Cycle end
     ========================================**/

    @Override
    public void startActivity() {
        // Skipped while paused; onResume then navigates through the isHandlerRunned check.
        if(!isInBackground){
            startActivity(new Intent(SplashScreenActivity.this, homeActivityClass));
            currentActivity.finish();
        }
    }

}
