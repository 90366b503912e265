package priritro.irestoreapp.com.yellowcard;

import android.app.Activity;

/**
 * Plain base Activity of the full-screen image viewer.
 */
public class BaseActivity extends Activity {
}
