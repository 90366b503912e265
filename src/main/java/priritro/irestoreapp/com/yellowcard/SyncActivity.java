package priritro.irestoreapp.com.yellowcard;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the screens that load and sync the cards. It holds the app-version state that the
 * dashboard's update check fills: the installed version, the version offered by the store, and the
 * update dialog once it is shown.
 */
public class SyncActivity extends FragmentActivity {

    /** The installed versionName. */
    String currentVersion;

    /** The version read from the store listing; null when it could not be read. */
    String latestVersion;

    /** The "Update Available" dialog while it is shown. */
    AlertDialog dialog;
}
