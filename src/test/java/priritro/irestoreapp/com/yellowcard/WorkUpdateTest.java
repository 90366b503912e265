/*
 * Follows one work update end to end. A technician opens card 5550100200_091500, picks a photo
 * taken at LATITUDE and LONGITUDE, and waits for that place's city to be resolved. A submit
 * without comments is refused; adding comments and ticking problem fixed lets it through. The card
 * then has status 3 and problemFixed set, and the newest update entry carries the comments, a
 * GeoJSON point, the address and the photo's comment. The test waits for the upload row to read
 * YES. It takes the row's key and local file and checks that the object stored in S3 under that
 * key holds exactly the file's bytes.
 */
package priritro.irestoreapp.com.yellowcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;

import Application.Global;
import Database.DatabaseHelper;

/** J7: a work update from the card's Update, with a photo picked on the camera screen. */
public class WorkUpdateTest extends CardTestBase {

    @Test
    public void aWorkUpdateIsWrittenAndItsPhotoUploaded() throws Exception {
        ViewSelectedCardActivity card = openFromDashboard("5550100300", "tech123", "5550100200_091500").get();
        card.findViewById(R.id.updateLayout).performClick();
        ActivityController<UpdateCardActivity> controller = Robolectric.buildActivity(UpdateCardActivity.class,
                nextStarted(card, UpdateCardActivity.class)).setup();
        UpdateCardActivity update = controller.get();
        pickPhoto(update, update.findViewById(R.id.updateImageBtn), LATITUDE, LONGITUDE);
        controller.pause().resume();
        // Global.city is filled from the photo's coordinates, and the address asserted later
        // depends on it.
        waitFor("the photo's address", () -> "Springfield".equals(Global.city));
        // The label counts the photos attached to the update, one here.
        assertEquals("1 Photos", ((TextView) update.findViewById(R.id.imageCount)).getText().toString());
        TextView submit = update.getActionBar().getCustomView().findViewById(R.id.nextBtn);
        submit.performClick();
        // The photo alone is not enough, so the first submit stops at the comment check.
        assertEquals("Please enter comments", ShadowToast.getTextOfLatestToast());

        ((EditText) update.findViewById(R.id.comments)).setText("Replaced the curb box");
        ((CheckBox) update.findViewById(R.id.problemFixedChkBox)).setChecked(true);
        submit.performClick();
        // The update screen starts ViewCardActivity only once the submit is accepted.
        nextStarted(update, ViewCardActivity.class);
        Map<String, Object> fixed = readMap("demo-utility/yellowCards/5550100200_091500");
        // Firebase returns whole numbers as Long, hence 3L rather than 3.
        assertEquals(3L, fixed.get("status"));
        assertEquals("yes", fixed.get("problemFixed"));
        assertEquals(true, ((Map<?, ?>) fixed.get("YCMetadata")).get("triggerGCFEvents"));
        Map<?, ?> entry = newestUpdate("5550100200_091500", 3);
        assertEquals("WORK_UPDATE", entry.get("eventType"));
        assertEquals("Replaced the curb box", entry.get("comments"));
        // GeoJSON orders a point as longitude then latitude, so index 0 is LONGITUDE and index 1
        // is LATITUDE.
        List<?> place = (List<?>) ((Map<?, ?>) entry.get("loc")).get("coordinates");
        assertEquals(LONGITUDE, (Double) place.get(0), 0.0001);
        assertEquals(LATITUDE, (Double) place.get(1), 0.0001);
        Map<?, ?> address = (Map<?, ?>) entry.get("address");
        assertEquals("12 Main St, Springfield, MA 01103, USA", address.get("userAddress"));
        assertEquals("MA", address.get("stateShortName"));
        Map<?, ?> photo = (Map<?, ?>) ((List<?>) entry.get("images")).get(0);
        assertEquals("New curb box", photo.get("comments"));

        // The photo is queued, uploaded under the name the entry gives it, and its row marked done.
        waitFor("the upload", () -> "YES".equals(uploaded()));
        String key;
        byte[] annotated;
        // The cursor is read at its first row, where column 1 holds the S3 key and column 2 the
        // local path of the annotated image. try-with-resources closes the cursor.
        try (Cursor row = new DatabaseHelper(context).getAllData()) {
            row.moveToFirst();
            key = row.getString(1);
            annotated = Files.readAllBytes(new File(row.getString(2)).toPath());
        }
        // The entry's original URL is the bucket host, then the account prefix demo-utility, then
        // the key from the row.
        assertEquals("https://yc-demo-images.s3.amazonaws.com/demo-utility/" + key, photo.get("original"));
        // Putting demo-utility in the bucket argument places the key under that prefix, matching
        // the URL above. The presigned link stays valid for one minute.
        URL object = Global.s3.generatePresignedUrl("yc-demo-images/demo-utility", key, new Date(System.currentTimeMillis() + 60000));
        try (InputStream in = object.openStream()) {
            // Equal bytes show that the object uploaded is the annotated file recorded in the row.
            assertArrayEquals(annotated, in.readAllBytes());
        }
    }
}
