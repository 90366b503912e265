/*
 * Prepares process-wide services when the app process starts: offline persistence for the database
 * at Global.FIREBASE_URL, a kept-synced path on the default database, and JodaTimeAndroid. It also
 * starts a fetch of the messaging token, which arrives asynchronously and is stored in the shared
 * preferences file under pushNotificationToken. MainAct is a plain name that any component can set
 * and read through the Application object.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import net.danlew.android.joda.JodaTimeAndroid;

public class MyFirebaseApp extends Application {
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    DatabaseReference firebaseUserDataReference;
    FirebaseDatabase database;
    public String MainAct;

    public MyFirebaseApp() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sharedPref = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor=sharedPref.edit();
        // setPersistenceEnabled must run before the instance is used in any other way, which is
        // why it sits in Application.onCreate, ahead of every activity.
        FirebaseDatabase.getInstance(Global.FIREBASE_URL).setPersistenceEnabled(true);
        // getInstance() without a URL returns the default database; keepSynced keeps the
        // Global.FIREBASE_DB path refreshed in its local cache.
        FirebaseDatabase.getInstance().getReference(Global.FIREBASE_DB).keepSynced(true);

        JodaTimeAndroid.init(this);

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure the error is logged and any token saved earlier stays in
                        // preferences.
                        if (!task.isSuccessful()) {
                            Log.i("FcmTokenLog", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        // Log without exposing the token
                        Log.i("FcmTokenLog", "Fetching FCM registration token sss");
                        sharedPref= MyFirebaseApp.this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                        editor= sharedPref.edit();
                        editor.putString("pushNotificationToken",token);
                        // commit() writes to disk synchronously on the main thread, where this
                        // listener runs. MyFirebaseMessagingService.onNewToken writes the same key,
                        // and the last write wins.
                        editor.commit();

                    }
                });
    }
    /**
     * MainAct is null until setMainAct is called.
     */
    public String getMainAct() {
        return this.MainAct;
        }

        public void setMainAct(String name) {
         this.MainAct = name;
         }




}
