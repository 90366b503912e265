/*
 * Signs in, checks that the dashboard's action-bar button reads "?", clicks it, and expects the
 * help screen that opens to have the title Help and text that mentions Manage Notifications.
 */
package priritro.irestoreapp.com.yellowcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

/** J13: the dashboard's "?" opens the help screen. */
public class HelpTest extends AppTestBase {

    @Test
    public void theDashboardsQuestionMarkOpensTheHelp() {
        DashboardScreen dashboard = signInToDashboard("5550100300", "tech123");
        // The "?" is the nextBtn in the action bar's custom view, the same id that the other tests
        // press for Next and Save.
        TextView help = dashboard.getActionBar().getCustomView().findViewById(R.id.nextBtn);
        assertEquals("?", help.getText().toString());
        help.performClick();
        HelpActivity screen = start(HelpActivity.class, nextStarted(dashboard, HelpActivity.class));
        assertEquals("Help", ((TextView) screen.findViewById(R.id.helpTitle)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.helpText)).getText().toString().contains("Manage Notifications"));
    }
}
