/*
 * Covers two rules of UpdateCardActivity, each reached as a technician from card
 * 5550100200_091500. In the first, a submit with a comment but no photo is refused, and so is one
 * whose only photo has no location. Both refusals come as toasts, and the card's updates stay at
 * two. In the second, the server data is copied with S3 set to fail and applied through
 * StandInServer.DATA_PROPERTY. The test then submits, waits until the single upload transfer
 * reports FAILED, and checks that the photo's row is still NO. The property is cleared in a
 * finally block, so the next test starts from the default data.
 */
package priritro.irestoreapp.com.yellowcard;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import Application.Global;
import stubs.StandInServer;

/** J7: what a work update needs, and a photo whose upload fails. */
public class WorkUpdateRulesTest extends CardTestBase {

    @Test
    public void anUpdateNeedsAPhotoThatHasALocation() throws Exception {
        ActivityController<UpdateCardActivity> controller = openUpdate();
        UpdateCardActivity update = controller.get();
        ((EditText) update.findViewById(R.id.comments)).setText("Checked the curb box");
        // The submit control sits in the action bar's custom view and is reused for both attempts.
        TextView submit = update.getActionBar().getCustomView().findViewById(R.id.nextBtn);
        submit.performClick();
        assertEquals("Photo upload is mandatory", ShadowToast.getTextOfLatestToast());

        // Both coordinates are NaN, which gives a photo without a location; the second toast
        // refuses it.
        pickPhoto(update, update.findViewById(R.id.updateImageBtn), Double.NaN, Double.NaN);
        // pause and resume replay the return from the camera screen, which is when the update
        // screen takes in the picked photo.
        controller.pause().resume();
        submit.performClick();
        assertEquals("At least one image should have exif data", ShadowToast.getTextOfLatestToast());
        // The card had two update entries before this test, and neither refused submit added a
        // third.
        assertEquals(2, readMap("demo-utility/yellowCardsUpdates/5550100200_091500").size());
    }

    @Test
    public void aPhotoWhoseUploadFailsKeepsItsRowNo() throws Exception {
        ActivityController<UpdateCardActivity> controller = openUpdate();
        UpdateCardActivity update = controller.get();
        pickPhoto(update, update.findViewById(R.id.updateImageBtn), 42.2, -72.6);
        controller.pause().resume();
        ((EditText) update.findViewById(R.id.comments)).setText("Replaced the curb box");
        // The path is relative to user.dir, the directory the tests run from.
        File data = new File(System.getProperty("user.dir"), "stubs/data.json");
        JsonObject tree = JsonParser.parseString(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        // S3 out of service: it answers every request with an error.
        tree.add("s3", new JsonPrimitive("out of service"));
        File broken = new File(context.getCacheDir(), "data-s3-out-of-service.json");
        Files.write(broken.toPath(), tree.toString().getBytes(StandardCharsets.UTF_8));
        // The server reads its data from this copy only after the reset below.
        System.setProperty(StandInServer.DATA_PROPERTY, broken.getPath());
        try {
            StandInServer.reset();
            update.getActionBar().getCustomView().findViewById(R.id.nextBtn).performClick();
            // A new TransferUtility over Global.s3 reads the transfers the app recorded. The
            // condition holds only when there is exactly one upload and it has FAILED.
            waitFor("the upload to fail", () -> failed(new TransferUtility(Global.s3, context)));
            assertEquals("NO", uploaded());
        } finally {
            // Clearing the property in finally returns later tests to the default data even when
            // an assertion above fails.
            System.clearProperty(StandInServer.DATA_PROPERTY);
        }
    }

    private ActivityController<UpdateCardActivity> openUpdate() {
        ViewSelectedCardActivity card = openFromDashboard("5550100300", "tech123", "5550100200_091500").get();
        card.findViewById(R.id.updateLayout).performClick();
        // setup runs create, start and resume, so the returned controller can pause and resume the
        // screen later.
        return Robolectric.buildActivity(UpdateCardActivity.class, nextStarted(card, UpdateCardActivity.class)).setup();
    }

    private static boolean failed(TransferUtility transfers) {
        List<TransferObserver> uploads = transfers.getTransfersWithType(TransferType.UPLOAD);
        // A second upload, or none, makes this false, so a retry queued as a new transfer keeps
        // the wait going.
        return uploads.size() == 1 && uploads.get(0).getState() == TransferState.FAILED;
    }
}
