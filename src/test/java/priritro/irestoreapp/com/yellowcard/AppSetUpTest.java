package priritro.irestoreapp.com.yellowcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J2: the application's set-up and the push token. */
public class AppSetUpTest extends AppTestBase {

    @Test
    public void theApplicationSetsUpFirebaseJodaAndStoresTheRefreshedToken() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyFirebaseApp);
        assertFalse(FirebaseApp.getApps(context).isEmpty());
        // JodaTimeAndroid.init gives Joda-Time its time-zone data.
        assertEquals("America/New_York", DateTimeZone.forID("America/New_York").getID());

        // Google Play services delivers the token into the instance id's store; here the test puts it there.
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|100000000001|*", "{\"token\":\"token-from-play-services\",\"appVersion\":\"18\",\"timestamp\":"
                        + System.currentTimeMillis() + "}").commit();
        MyFirebaseInstanceIDService service = Robolectric.setupService(MyFirebaseInstanceIDService.class);
        service.onTokenRefresh();
        assertEquals("token-from-play-services", FirebaseInstanceId.getInstance().getToken());
        assertEquals("token-from-play-services", prefs.getString("pushNotificationToken", "unset"));
    }
}
