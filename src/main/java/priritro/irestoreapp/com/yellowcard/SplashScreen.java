/*
 * Shows a splash layout for three seconds, then opens Main3Activity. The delayed launch is posted
 * to a Handler made on the main thread, and onDestroy clears that Handler's queue.
 */
package priritro.irestoreapp.com.yellowcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

public class SplashScreen extends Activity {

    /**
     * Delay in milliseconds, passed to postDelayed.
     */
    private static int SPLASH_TIME_OUT = 3000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        SharedPreferences sharedPref = getSharedPreferences(
                this.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Opens Main3Activity after 3000 ms on the main thread and finishes, so back skips the
        // splash. Left early, the splash opens nothing (onDestroy removes the callback).
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent i = new Intent(SplashScreen.this, Main3Activity.class);
                startActivity(i);
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

    /**
     * The field initializer runs when the activity is constructed on the main thread, so the
     * Handler binds to the main looper before onCreate posts to it.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
