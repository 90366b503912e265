/*
 * Exercises a card's detail screen end to end: showing its fields, editing them, closing it and
 * assigning it. Each test signs in, opens a card and taps its views. It then reads the saved card
 * and its newest entries under yellowCardsUpdates back from the Firebase tree. Edits that add
 * photos go through the base class's pickPhoto. The new photo is then checked in the S3 bucket
 * with inS3, which waitFor polls until the upload appears.
 */
package priritro.irestoreapp.com.yellowcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static java.util.Arrays.asList;

import Application.Global;

/** J5: a card's detail screen, its edit and its close. */
public class CardDetailTest extends CardTestBase {

    @Test
    public void anEditChangesTheCardAndAddsAnAuditEntry() throws Exception {
        // Before any edit, the Info tab must show the stored values: problem, responsible party,
        // status, meter number, due date and photo count.
        ActivityController<ViewSelectedCardActivity> controller = openFromDashboard("5550100200", "super123", "5550100200_131500");
        ViewSelectedCardActivity card = controller.get();
        View info = card.getSupportFragmentManager().findFragmentByTag("Info").getView();
        assertEquals("Damaged pipe", ((TextView) ((LinearLayout) info.findViewById(R.id.problemLayout)).getChildAt(0)).getText().toString());
        assertEquals("C&M", text(info, R.id.respPartyType));
        assertEquals("Re-open", text(info, R.id.statusValueText));
        assertEquals("MTR0035", text(info, R.id.meterNoValue));
        assertEquals("04/05/2024", text(info, R.id.dueDateValue));
        waitFor("the photo from S3", () -> Global.bitmapOne != null);
        assertEquals("1 Photos", text(card.getWindow().getDecorView(), R.id.imageCount));
        List<Marker> markers = ViewSelectedCardActivity.mapFragment.getGoogleMap().getMarkers();
        // Only the last marker on the map is compared, so other markers added earlier do not
        // affect the check.
        assertEquals(new LatLng(42.1065, -72.5848), markers.get(markers.size() - 1).getPosition());

        card.findViewById(R.id.editLayout).performClick();
        waitFor("the form rebuilt for editing", () -> true);
        View form = card.getSupportFragmentManager().findFragmentByTag("Info").getView();
        // The meter field becomes enabled only after the edit tap has been processed.
        assertTrue(form.findViewById(R.id.meterNoValue).isEnabled());
        // A photo added from the card's photos, where the new photo's screens lead back to.
        ViewAllImagesActivity photos = openFrom(card, card.findViewById(R.id.imageOne), ViewAllImagesActivity.class);
        pickPhoto(photos, photos.findViewById(R.id.add), 42.11, -72.58);
        // Pausing and resuming the card screen brings it back to the foreground after the photo
        // screens, so the count is read as the resumed screen shows it.
        controller.pause().resume();
        assertEquals("2 Photos", text(card.getWindow().getDecorView(), R.id.imageCount));
        SelectDepartmentActivity departments = openFrom(card, form.findViewById(R.id.layoutResponsiblePary), SelectDepartmentActivity.class);
        // Row 4 of the department list is tapped; the form must then show QA, and the saved card's
        // responsibleParty must be 5.
        shadowOf((ListView) departments.findViewById(R.id.problemtypeList)).performItemClick(4);
        departments.finish();
        controller.pause().resume();
        assertEquals("QA", text(form, R.id.respPartyType));
        ((EditText) form.findViewById(R.id.meterNoValue)).setText("MTR0099");
        ((EditText) form.findViewById(R.id.descriptionText)).setText("Pipe replaced, road to be patched");
        card.getActionBar().getCustomView().findViewById(R.id.nextBtn).performClick();
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Updated successfully", shadowOf(done).getMessage().toString());
        // Confirming the success dialog is what finishes the screen.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the screen closed", card::isFinishing);

        Map<String, Object> saved = readMap("demo-utility/yellowCards/5550100200_131500");
        assertEquals("MTR0099", saved.get("meterNumber"));
        assertEquals("Pipe replaced, road to be patched", saved.get("description"));
        assertEquals(5L, saved.get("responsibleParty"));
        // Its status was not changed: it stays re-opened.
        assertEquals(4L, saved.get("status"));
        // It keeps its county, and its first photo's thumbnail link is the original's, in the thumbnails' bucket.
        assertEquals("Hampden", ((Map<?, ?>) saved.get("address")).get("county"));
        List<?> images = (List<?>) saved.get("images");
        String original = (String) ((Map<?, ?>) images.get(0)).get("original");
        // The thumbnail link must end with /demo-utility plus the original's last path segment; an
        // original ending in /abc.jpg needs a thumbnail ending in /demo-utility/abc.jpg.
        assertTrue(((String) ((Map<?, ?>) images.get(0)).get("thumbnail")).endsWith("/demo-utility" + original.substring(original.lastIndexOf('/'))));
        // The added photo is the second entry in images and carries the comment that pickPhoto
        // typed.
        String added = (String) ((Map<?, ?>) images.get(1)).get("original");
        assertEquals("New curb box", ((Map<?, ?>) images.get(1)).get("comments"));
        // The S3 key is the original link's last path segment without its slash.
        waitFor("the new photo in S3", () -> inS3(added.substring(added.lastIndexOf('/') + 1)));
        Map<?, ?> audit = newestUpdate("5550100200_131500", 1);
        assertEquals("AUDIT", audit.get("eventType"));
        assertEquals("Card updated by Sam Supervisor", audit.get("comments"));
    }

    @Test
    public void closingSetsStatusZeroWithAnAuditEntryAndAClosedCardIsRefused() {
        ActivityController<ViewSelectedCardActivity> controller = openFromDashboard("5550100200", "super123", "5550100200_091500");
        ViewSelectedCardActivity card = controller.get();
        // A supervisor opening a card of their department marks it viewed.
        assertEquals(true, read("demo-utility/yellowCards/5550100200_091500/isRecordViewed"));
        // The dashboard still lists it.
        assertTrue(onDashboard("5550100200_091500"));

        // Without the user's id stored, the card is not closed and the screen says so.
        String userId = prefs.getString("userID", "");
        // Clearing userID makes the confirmed close fail with a toast while the screen stays open.
        // The saved id is restored at the end so the second close can succeed.
        prefs.edit().putString("userID", "").commit();
        card.findViewById(R.id.closeLayout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the refusal", () -> "The card could not be closed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(card.isFinishing());
        prefs.edit().putString("userID", userId).commit();

        card.findViewById(R.id.closeLayout).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to close the yellow card?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the screen closed", card::isFinishing);
        Map<String, Object> closed = readMap("demo-utility/yellowCards/5550100200_091500");
        // A successful close sets status to 0 and sets dateClosed. It also records the closing
        // user's name in lastUpdatedBy.
        assertEquals(0L, closed.get("status"));
        assertNotNull(closed.get("dateClosed"));
        assertEquals("Sam Supervisor", ((Map<?, ?>) closed.get("lastUpdatedBy")).get("name"));
        Map<?, ?> audit = newestUpdate("5550100200_091500", 3);
        assertEquals("Closed", audit.get("comments"));
        // The audit entry's location lists longitude first, then latitude.
        assertEquals(asList(LONGITUDE, LATITUDE), ((Map<?, ?>) audit.get("loc")).get("coordinates"));
        waitFor("the closed card gone from the dashboard", () -> !onDashboard("5550100200_091500"));

        // Opened again from the list of all cards, the closed card can't be closed or updated.
        ViewSelectedCardActivity again = openFromViewCards("5550100200_091500").get();
        assertFalse(again.findViewById(R.id.closeLayout).isEnabled());
        // The dialog shown before the tap is kept so that assertSame can prove the tap on the
        // disabled close opened no new confirmation, only a toast.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        again.findViewById(R.id.closeLayout).performClick();
        assertEquals("Ticket is already Closed", ShadowToast.getTextOfLatestToast());
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        again.findViewById(R.id.updateLayout).performClick();
        assertEquals("Closed ticket can not be updated", ShadowToast.getTextOfLatestToast());
        // Tapping update on a closed card starts no activity.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void theSupervisorAssignsTheCardFromItsScreen() {
        ViewSelectedCardActivity card = openFromDashboard("5550100200", "super123", "5550100300_101500").get();
        AssignToActivity assign = openFrom(card, card.findViewById(R.id.shareLayout), AssignToActivity.class);
        ListView assignees = assign.findViewById(R.id.problemtypeList);
        // The assign screen lists three people; row 2 is chosen, and the saved assignedTo and the
        // newest update's comment both name that person.
        assertEquals(3, assignees.getAdapter().getCount());
        shadowOf(assignees).performItemClick(2);
        assign.getActionBar().getCustomView().findViewById(R.id.nextBtn).performClick();
        waitFor("the assignment", assign::isFinishing);
        assertEquals("Ray Repair", ((Map<?, ?>) read("demo-utility/yellowCards/5550100300_101500/assignedTo")).get("name"));
        assertEquals("Card has been Assigned To Ray Repair", newestUpdate("5550100300_101500", 1).get("comments"));
    }

    /**
     * Opens a presigned GET link for the key in the bucket, valid for one minute. It returns true
     * only when the link opens and the first byte read is 0x89. Any IOException, such as for a key
     * not yet uploaded, gives false, so waitFor keeps polling.
     */
    private static boolean inS3(String key) {
        try (InputStream in = Global.s3.generatePresignedUrl("yc-demo-images/demo-utility", key,
                new Date(System.currentTimeMillis() + 60000)).openStream()) {
            return in.read() == 0x89;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns a TextView's current text as a String; the view with the given id must exist under
     * root and be a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
