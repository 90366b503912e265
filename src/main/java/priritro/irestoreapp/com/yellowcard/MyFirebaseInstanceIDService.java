/*
 * Stores a refreshed messaging token in the same preferences file and under the same key that
 * MyFirebaseApp writes, so whichever write comes last decides the saved value.
 */
package priritro.irestoreapp.com.yellowcard;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    private static final String TAG = "MyFirebaseIIDService";

    /**
     * Called by the messaging library when the registration token changes.
     */
    @Override
    public void onTokenRefresh() {
        //Get hold of the registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        //Log the refresh without exposing the token
        Log.d(TAG, "Refreshed token received");
        Log.d(TAG, "Refreshed token: " + FirebaseInstanceId.getInstance().getId());

        sharedPref= this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor= sharedPref.edit();
        editor.putString("pushNotificationToken",refreshedToken);
        editor.commit();
        // Reads the value back and logs only whether it is non-empty, not the token itself.
        Log.i("TokenLog", "token saved: " + !sharedPref.getString("pushNotificationToken", "").isEmpty());


    }
    private void sendRegistrationToServer(String token) {
    }
}
