/*
 * Checks each role's actions on a card's detail screen, how an edit rejects bad input, and how the
 * screen restores itself after being recreated. Each test opens a card through the base class's
 * sign-in and navigation helpers and drives its views directly. It then checks results both on
 * screen and in the Firebase tree through read, so a check covers what the app saved as well as
 * what it shows.
 */
package priritro.irestoreapp.com.yellowcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** J5: which actions each role gets on a card, the edit's checks, and the screen made anew. */
public class CardDetailRulesTest extends CardTestBase {

    @Test
    public void theAssignedTechnicianMayOnlyUpdateAndEditAndMarksNothingViewed() {
        // The technician's card shows update and edit but keeps share and close INVISIBLE rather
        // than GONE; the Firebase flag read afterwards must still be false, so opening the card as
        // this role writes no viewed mark.
        ViewSelectedCardActivity card = openFromDashboard("5550100300", "tech123", "5550100200_091500").get();
        assertEquals(View.VISIBLE, card.findViewById(R.id.updateLayout).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.editLayout).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.shareLayout).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.closeLayout).getVisibility());
        assertEquals(false, read("demo-utility/yellowCards/5550100200_091500/isRecordViewed"));
    }

    @Test
    public void anAdminGetsEveryActionAndMarksACardOfTheirDepartmentViewed() {
        ViewSelectedCardActivity card = openFromDashboard("5550100100", "admin123", "5550100400_111500").get();
        // Each of the four action layouts must be both visible and enabled for the admin, not just
        // shown.
        for (int action : new int[]{R.id.updateLayout, R.id.editLayout, R.id.shareLayout, R.id.closeLayout}) {
            assertEquals(View.VISIBLE, card.findViewById(action).getVisibility());
            assertTrue(card.findViewById(action).isEnabled());
        }
        assertEquals(true, read("demo-utility/yellowCards/5550100400_111500/isRecordViewed"));
    }

    @Test
    public void theEditRefusesABadMeterNumberAnEmptyAddressOrDescription() {
        ViewSelectedCardActivity card = openFromDashboard("5550100200", "super123", "5550100200_131500").get();
        // The edit is started only after the card's first photo has loaded into Global.bitmapOne.
        waitFor("the photo from S3", () -> Application.Global.bitmapOne != null);
        card.findViewById(R.id.editLayout).performClick();
        // A condition that is already true skips the polling loop, so this call just drains the
        // main looper once, running whatever the edit tap queued.
        waitFor("the form rebuilt for editing", () -> true);
        // The Info fragment's view is fetched after the edit tap, so the checks run on the
        // editable form.
        View form = card.getSupportFragmentManager().findFragmentByTag("Info").getView();
        View submit = card.getActionBar().getCustomView().findViewById(R.id.nextBtn);
        EditText meter = form.findViewById(R.id.meterNoValue);

        // Each step makes the earlier fields valid before breaking the next one, so each toast is
        // the first failing check: MTR-9 trips the format message, MTR0123456789 the value
        // message, and MTR0099 passes so the address check is reached.
        meter.setText("MTR-9");
        submit.performClick();
        assertEquals(card.getString(R.string.invalid_meternumber), ShadowToast.getTextOfLatestToast());
        meter.setText("MTR0123456789");
        submit.performClick();
        assertEquals(card.getString(R.string.invalid_meternumber_value), ShadowToast.getTextOfLatestToast());
        meter.setText("MTR0099");
        ((EditText) form.findViewById(R.id.addressValue)).setText(" ");
        submit.performClick();
        assertEquals("Please enter address", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.addressValue)).setText("5 Main St");
        ((EditText) form.findViewById(R.id.descriptionText)).setText("");
        submit.performClick();
        assertEquals("Please add a description", ShadowToast.getTextOfLatestToast());

        // After four refused submits, the screen is still open, the stored meter number is
        // unchanged, and the card has no entry under yellowCardsUpdates.
        assertFalse(card.isFinishing());
        assertEquals("MTR0035", read("demo-utility/yellowCards/5550100200_131500/meterNumber"));
        assertEquals(null, read("demo-utility/yellowCardsUpdates/5550100200_131500"));
    }

    @Test
    public void aPhotoAddedInAnEditAfterAWorkUpdateIsTheCards() throws Exception {
        // A technician first posts a work update with a photo taken at 42.2, -72.6, then reopens
        // the same card from the card list that the update leads to.
        ViewSelectedCardActivity card = openFromDashboard("5550100300", "tech123", "5550100200_091500").get();
        UpdateCardActivity update = openFrom(card, card.findViewById(R.id.updateLayout), UpdateCardActivity.class);
        pickPhoto(update, update.findViewById(R.id.updateImageBtn), 42.2, -72.6);
        ((EditText) update.findViewById(R.id.comments)).setText("Checked the curb box");
        update.getActionBar().getCustomView().findViewById(R.id.nextBtn).performClick();
        ViewCardActivity cards = start(ViewCardActivity.class, nextStarted(update, ViewCardActivity.class));

        ActivityController<ViewSelectedCardActivity> again = openFromList(cards, "5550100200_091500");
        again.get().findViewById(R.id.editLayout).performClick();
        waitFor("the form rebuilt for editing", () -> true);
        ViewAllImagesActivity photos = openFrom(again.get(), again.get().findViewById(R.id.imageOne), ViewAllImagesActivity.class);
        pickPhoto(photos, photos.findViewById(R.id.add), 42.11, -72.58);
        // Pausing and resuming the reopened screen runs its onPause and onResume, after which the
        // count must read 2 Photos.
        again.pause().resume();
        assertEquals("2 Photos", ((TextView) again.get().findViewById(R.id.imageCount)).getText().toString());
    }

    @Test
    public void madeAnewTheScreenShowsTheInfoTabWithTheCardsOwnPhotos() {
        // recreate destroys the activity and builds a new one from the same controller, so
        // controller.get() afterwards returns the rebuilt screen.
        ActivityController<ViewSelectedCardActivity> controller = openFromDashboard("5550100200", "super123", "5550100200_131500");
        controller.recreate();
        waitFor("the screen made anew", () -> true);
        ViewSelectedCardActivity card = controller.get();
        View info = card.getSupportFragmentManager().findFragmentByTag("Info").getView();
        assertEquals("MTR0035", ((TextView) info.findViewById(R.id.meterNoValue)).getText().toString());
        assertEquals("1 Photos", ((TextView) card.findViewById(R.id.imageCount)).getText().toString());
        // Its own map shows the card.
        MapFragment map = (MapFragment) card.getFragmentManager().findFragmentById(R.id.mapOne);
        // The map is polled until it exists and holds at least one marker, since it fills in
        // asynchronously.
        waitFor("the card on the map", () -> map.getGoogleMap() != null && !map.getGoogleMap().getMarkers().isEmpty());
    }
}
