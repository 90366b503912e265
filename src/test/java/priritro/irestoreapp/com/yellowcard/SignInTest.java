/*
 * Checks sign-in on Main3Activity in three cases, with the shared prefs as the record of what was
 * stored. A correct password stores the account's profile in prefs. It also writes the push token,
 * received before sign-in, into the user's entry in StandInServer's JSON tree, finishes the
 * launcher and lets a second launch go straight to the dashboard. An empty password is refused on
 * the device with a string resource. A wrong one shows the text the server answers with. In both
 * refusals accountKey stays empty.
 */
package priritro.irestoreapp.com.yellowcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

/** J1: sign in from the launcher. */
public class SignInTest extends AppTestBase {

    @Test
    public void signingInStoresTheProfileAndOpensTheDashboard() {
        // Firebase hands the app its push token; the sign-in gives it to the service.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("push-token-102");
        Main3Activity screen = openSignIn();
        enterAndSignIn(screen, "5550100200", "super123");

        Intent dashboard = nextStarted(screen, DashboardScreen.class);
        assertEquals("demo-utility", prefs.getString("accountKey", ""));
        assertEquals("102", prefs.getString("userID", ""));
        assertEquals(2, prefs.getInt("departmentId", 0));
        assertTrue(prefs.getBoolean("isSupervisor", false));
        assertFalse(prefs.getBoolean("isAdmin", true));
        assertEquals("MA", prefs.getString("locations", ""));
        assertEquals(1, prefs.getInt("counter", 0));
        // This is the second entry of the server's users array, the record of the user signed in
        // above.
        JsonObject sam = JsonParser.parseString(StandInServer.treeText()).getAsJsonObject().getAsJsonArray("users").get(1).getAsJsonObject();
        assertEquals("push-token-102", sam.get("pushNotificationToken").getAsString());
        // The launcher finishes so that Back from the dashboard does not return to it.
        assertTrue(screen.isFinishing());

        // Signed in, the launcher leads straight to the dashboard.
        Main3Activity again = start(Main3Activity.class, new Intent(context, Main3Activity.class));
        nextStarted(again, DashboardScreen.class);
    }

    @Test
    public void anEmptyPasswordIsRefusedAndStoresNothing() {
        Main3Activity screen = openSignIn();
        enterAndSignIn(screen, "5550100200", "");
        // No waitFor is needed, because the empty check raises its toast during the click itself.
        assertEquals(screen.getString(R.string.enter_password), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("accountKey", ""));
    }

    @Test
    public void aWrongPasswordShowsTheServicesMessage() {
        Main3Activity screen = openSignIn();
        enterAndSignIn(screen, "5550100200", "wrong");
        // The wrong password is judged by the server, so the toast appears only after its answer
        // arrives.
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid phone number or password", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("accountKey", ""));
    }
}
