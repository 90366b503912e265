/*
 * Drives the notification-rule screen through its whole flow. Signing in lets the dashboard cache
 * a rule in shared preferences, and the screen opens showing that rule. The user toggles entries
 * in pick-list dialogs, and Save reports the service's answer as a toast. One test clears the
 * cached lists, restarts the dashboard so that it reads the rule again, and checks the reopened
 * screen. The other points the cached rule id at one the service lacks and checks the refusal
 * message.
 */
package priritro.irestoreapp.com.yellowcard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J10: the user's notification rule, shown from the dashboard's cache, changed and saved to the card service. */
public class ManageNotificationsTest extends AppTestBase {

    private ManageNotificationActivity openManageNotifications() {
        DashboardScreen dashboard = signInToDashboard("5550100100", "admin123");
        // Waiting for ruleId to become rule-101 keeps the screen from opening before the dashboard
        // has cached the rule.
        waitFor("the rule cached by the dashboard", () -> prefs.getString("ruleId", "").equals("rule-101"));
        dashboard.findViewById(R.id.notificationsBtn).performClick();
        return start(ManageNotificationActivity.class, nextStarted(dashboard, ManageNotificationActivity.class));
    }

    private static String shown(ManageNotificationActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens a pick list, ticks the named entry and closes the list with Back, as a user does. */
    private static void pick(ManageNotificationActivity screen, int layout, String name) {
        screen.findViewById(layout).performClick();
        // Each pick list opened here is a dialog holding a ListView with the problemtypeList id,
        // and the latest dialog is the one just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.problemtypeList);
        // populateItems builds the rows so that a click can find them. A click toggles a tick, so
        // picking Email on "Email, In-app" leaves "In-app".
        shadowOf(list).populateItems();
        shadowOf(list).clickFirstItemContainingText(name);
        // Cancelling acts as Back, and idling the main looper runs the handling that updates the
        // summary text asserted next.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void save(ManageNotificationActivity screen) {
        // Resetting first means the wait ends only on the toast this save raises, not on one left
        // over from an earlier save.
        ShadowToast.reset();
        screen.getActionBar().getCustomView().findViewById(R.id.nextBtn).performClick();
        waitFor("the save's answer", () -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void aChangedRuleIsSavedByTheServiceAndReadBack() {
        ManageNotificationActivity screen = openManageNotifications();
        assertEquals("Created, Closed", shown(screen, R.id.selectedYellowCardAction));
        assertEquals("North", shown(screen, R.id.selectedDivisionType));
        assertEquals("Corrosion", shown(screen, R.id.selectedDepartmentType));
        assertEquals("MA", shown(screen, R.id.selectedStateType));
        assertEquals("Email, In-app", shown(screen, R.id.selectedNotificationType));

        pick(screen, R.id.yellowCardLayout, "Assigned");
        pick(screen, R.id.divisionLayout, "South");
        pick(screen, R.id.departmentLayout, "CMS");
        pick(screen, R.id.notificationLayout, "Email");
        // A new pick is appended after the existing ones, whereas the rule read back later lists
        // the events as Created, Assigned, Closed.
        assertEquals("Created, Closed, Assigned", shown(screen, R.id.selectedYellowCardAction));
        assertEquals("In-app", shown(screen, R.id.selectedNotificationType));

        save(screen);
        assertEquals("Notification rules saved", ShadowToast.getTextOfLatestToast());
        // Saved again in the same visit, the events stay.
        save(screen);

        // The dashboard's next start reads the rule from the service and caches what the screen shows.
        prefs.edit().remove("When Yellow card isactionsListJSON").remove("DivisiondivisionListJSON")
                .remove("Responsible departmentdepartmentListJSON").remove("Actions").commit();
        DashboardScreen dashboard = start(DashboardScreen.class, new Intent(context, DashboardScreen.class));
        waitFor("the rule read again", () -> prefs.contains("Actions"));
        dashboard.findViewById(R.id.notificationsBtn).performClick();
        ManageNotificationActivity again = start(ManageNotificationActivity.class, nextStarted(dashboard, ManageNotificationActivity.class));
        assertEquals("Created, Assigned, Closed", shown(again, R.id.selectedYellowCardAction));
        assertEquals("North, South", shown(again, R.id.selectedDivisionType));
        assertEquals("Corrosion, CMS", shown(again, R.id.selectedDepartmentType));
        assertEquals("MA", shown(again, R.id.selectedStateType));
        assertEquals("In-app", shown(again, R.id.selectedNotificationType));
        assertEquals("rule-101", prefs.getString("ruleId", ""));
        assertEquals("pref-101", prefs.getString("preferenceId", ""));
    }

    @Test
    public void aSaveTheServiceRefusesShowsItsMessage() {
        ManageNotificationActivity screen = openManageNotifications();
        // A rule id that the service no longer holds, as after the rule was removed elsewhere.
        prefs.edit().putString("ruleId", "rule-gone").commit();
        pick(screen, R.id.divisionLayout, "South");
        save(screen);
        assertEquals("Notification rule rule-gone not found", ShadowToast.getTextOfLatestToast());
    }
}
