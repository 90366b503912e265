/*
 * Exercises card creation under Robolectric. In the first test, a supervisor ticks problem types,
 * a department and a priority, picks a gallery photo carrying EXIF coordinates, comments on it,
 * keeps it and submits; the stored card, its audit entry, the local upload record and the
 * dashboard list are then checked. The second test checks the validation toasts that stop a card
 * from being stored. The third installs the Sensor and JpegFrame shadows so that the emulated
 * camera yields a real JPEG, then checks discarding a photo, keeping one without a location and
 * keeping one at a geocoded device place.
 */
package priritro.irestoreapp.com.yellowcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import Application.Global;
import Database.DatabaseHelper;
import Pojo.Images;

/** J8: a new card, from the dashboard's "Submit card" to NewCardActivity's Submit. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewCardTest extends AppTestBase {

    @Test
    public void aNewCardFromSubmitCardIsStoredUploadedAndListed() throws Exception {
        // The supervisor of MA's C&M department.
        DashboardScreen dashboard = signInToDashboard("5550100200", "super123");
        // The selection screens list their rows from these cached preference arrays, as the second
        // test's problemTypeArray shows, so the test waits for them first.
        waitFor("the configuration", () -> !prefs.getString("priorityTypeArray", "").isEmpty()
                && !prefs.getString("deptTypeArray", "").isEmpty());
        dashboard.findViewById(R.id.submitCardBtn).performClick();

        SelectProblemActivity problems = start(SelectProblemActivity.class, nextStarted(dashboard, SelectProblemActivity.class));
        // Rows 0 and 2 are ticked here and come back on the card as "Gas leak, Exposed main" and
        // in storage as ids 1 and 3.
        choose(problems, 0);
        choose(problems, 2);
        next(problems);
        SelectDepartmentActivity departments = start(SelectDepartmentActivity.class, nextStarted(problems, SelectDepartmentActivity.class));
        // Row 1 here becomes department C&M, stored as 2; priority row 1 below becomes Medium,
        // also stored as 2.
        choose(departments, 1);
        next(departments);
        PriorityActivity priorities = start(PriorityActivity.class, nextStarted(departments, PriorityActivity.class));
        choose(priorities, 1);
        next(priorities);

        // The gallery's answer: a picked photo whose EXIF holds where it was taken, a place the geocoder knows.
        AndroidCameraApi camera = start(AndroidCameraApi.class, nextStarted(priorities, AndroidCameraApi.class));
        camera.findViewById(R.id.getFromGallary).performClick();
        // The gallery button starts an activity for result, and receiveResult answers it with
        // RESULT_OK and a file URI pointing at the photo galleryPhoto wrote.
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(galleryPhoto(42.1015, -72.5898))));
        ShowPictureTakenActivity shown = start(ShowPictureTakenActivity.class, nextStarted(camera, ShowPictureTakenActivity.class));
        ((EditText) shown.findViewById(R.id.comments)).setText("Leak at the curb box");
        shown.findViewById(R.id.keepPhoto).performClick();
        FingerPaint paint = start(FingerPaint.class, nextStarted(shown, FingerPaint.class));
        next(paint);
        ViewAllImagesActivity images = start(ViewAllImagesActivity.class, nextStarted(paint, ViewAllImagesActivity.class));
        next(images);
        // The address is found from the photo's coordinates after a delay, so the test waits for
        // Global.addressString before the card screen reads it.
        waitFor("the photo's address", () -> !Global.addressString.isEmpty());

        NewCardActivity card = start(NewCardActivity.class, nextStarted(images, NewCardActivity.class));
        // The card screen summarises choices held in static fields and Global, which is why the
        // second test can start it with a bare intent after setting those fields.
        assertEquals("1 Photos", ((TextView) card.findViewById(R.id.imageCount)).getText().toString());
        assertEquals("Gas leak, Exposed main", ((TextView) card.findViewById(R.id.problemTypeValue)).getText().toString());
        assertEquals("C&M", ((TextView) card.findViewById(R.id.departmentValue)).getText().toString());
        assertEquals("Medium", ((TextView) card.findViewById(R.id.priorityValue)).getText().toString());
        assertEquals("12 Main St, Springfield, MA 01103, USA", ((EditText) card.findViewById(R.id.addressValue)).getText().toString());
        ((EditText) card.findViewById(R.id.descriptionText)).setText("Gas smell near the meter");
        next(card);
        DashboardScreen back = start(DashboardScreen.class, nextStarted(card, DashboardScreen.class));

        // The card's key in the tree is the ticket number that AndroidCameraApi keeps in a static
        // field.
        String ticket = AndroidCameraApi.ticketNo;
        JsonObject stored = stored("demo-utility/yellowCards/" + ticket).getAsJsonObject();
        assertEquals(2, stored.getAsJsonArray("problemType").size());
        // In this data each stored id is one more than its ticked row: rows 0 and 2 give 1 and 3,
        // and the department and priority rows 1 each give 2.
        assertEquals(1, stored.getAsJsonArray("problemType").get(0).getAsInt());
        assertEquals(3, stored.getAsJsonArray("problemType").get(1).getAsInt());
        assertEquals(2, stored.get("responsibleParty").getAsInt());
        assertEquals(2, stored.get("priority").getAsInt());
        assertEquals(1, stored.get("status").getAsInt());
        assertEquals("sam.supervisor@demo-utility.test", stored.getAsJsonObject("submittedBy").get("email").getAsString());
        JsonObject address = stored.getAsJsonObject("address");
        assertEquals("12 Main St, Springfield, MA 01103, USA", address.get("userAddress").getAsString());
        assertEquals("Springfield Massachusetts MA 01103 United States", address.get("city").getAsString() + " " + address.get("state").getAsString()
                + " " + address.get("stateShortName").getAsString() + " " + address.get("zipcode").getAsString() + " " + address.get("country").getAsString());
        // Filed under its state and department, which the supervisors of that state are shown.
        assertEquals("MA_2", stored.getAsJsonObject("YCMetadata").getAsJsonObject("filters").get("STATE_DEPARTMENT").getAsString());
        // The coordinates hold longitude first, the reverse of galleryPhoto's arguments. The 1e-4
        // tolerance allows for the rounding of EXIF's degree, minute and second values.
        assertEquals(-72.5898, stored.getAsJsonObject("loc").getAsJsonArray("coordinates").get(0).getAsDouble(), 1e-4);
        assertEquals(42.1015, stored.getAsJsonObject("loc").getAsJsonArray("coordinates").get(1).getAsDouble(), 1e-4);
        JsonObject photo = stored.getAsJsonArray("images").get(0).getAsJsonObject();
        assertEquals("Leak at the curb box", photo.get("comments").getAsString());
        // The image key is the ticket, a dash, the photo's index (0 for the first) and .png.
        assertEquals("https://yc-demo-images.s3.amazonaws.com/demo-utility/" + ticket + "-0.png", photo.get("original").getAsString());
        JsonObject audit = stored("demo-utility/yellowCardsUpdates/" + ticket).getAsJsonObject();
        // Creating a card writes exactly one update entry, whatever its key, and that entry's
        // eventType is AUDIT.
        assertEquals(1, audit.size());
        assertEquals("AUDIT", audit.entrySet().iterator().next().getValue().getAsJsonObject().get("eventType").getAsString());

        // In the local upload table, column 1 holds the file key and column 3 holds YES once that
        // file is sent.
        waitFor("the photo uploaded", () -> "YES".equals(uploaded(ticket + "-0.png")));
        RecyclerView cards = back.findViewById(R.id.my_recycler_view);
        // The list fills in later, so the test polls for the ticket's row instead of checking it
        // once.
        waitFor("the card on the supervisor's dashboard", () -> CardTestBase.position(back, cards, ticket) >= 0);

        // Back on the dashboard, a work update on a listed card: its photo grid has no Done, and Back closes it.
        CardTestBase.tap(cards, CardTestBase.position(back, cards, ticket));
        ViewSelectedCardActivity listed = start(ViewSelectedCardActivity.class, nextStarted(back, ViewSelectedCardActivity.class));
        UpdateCardActivity update = openFrom(listed, listed.findViewById(R.id.updateLayout), UpdateCardActivity.class);
        pickPhoto(update, update.findViewById(R.id.updateImageBtn), 42.1015, -72.5898);
        ViewAllImagesActivity updatePhotos = openFrom(update, update.findViewById(R.id.updateImageBtn), ViewAllImagesActivity.class);
        assertEquals(View.INVISIBLE, updatePhotos.getActionBar().getCustomView().findViewById(R.id.nextBtn).getVisibility());
        updatePhotos.onBackPressed();
        assertTrue(updatePhotos.isFinishing());

        // A second card starts with no department ticked.
        dashboard.findViewById(R.id.submitCardBtn).performClick();
        // The department screen is started directly. Its first row has no tick mark, so the
        // department chosen for the first card did not carry over.
        SelectDepartmentActivity second = start(SelectDepartmentActivity.class, new Intent(context, SelectDepartmentActivity.class));
        ListView rows = second.findViewById(R.id.problemtypeList);
        assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.chkMarkImage).getVisibility());
    }

    @Test
    public void aProblemTypeMustBeChosenAndTheCardFilledIn() throws Exception {
        prefs.edit().putString("problemTypeArray", "[{\"id\":1,\"displayName\":\"Gas leak\"}]").commit();
        // The static choices outlive screens, so each one this test relies on is set explicitly
        // before the screen that reads it.
        SelectProblemActivity.selectedProblemTypes = null;
        SelectProblemActivity problems = start(SelectProblemActivity.class, new Intent(context, SelectProblemActivity.class));
        // Ticking the one row twice unticks it, so nothing is chosen and Next raises the toast
        // without starting a screen.
        choose(problems, 0);
        choose(problems, 0);
        next(problems);
        assertEquals("Please Select Problem Type", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(problems).getNextStartedActivity());

        // The card screen is then set up without the earlier screens, using an account key, a user
        // id, one id in each static choice, a ticket and a single Images entry.
        prefs.edit().putString("accountKey", "demo-utility").putString("userID", "101").commit();
        SelectProblemActivity.selectedProblemTypes = new ArrayList<>(Arrays.asList("1"));
        SelectDepartmentActivity.selectedDepartment = new ArrayList<>(Arrays.asList("1"));
        PriorityActivity.selectedPriority = new ArrayList<>(Arrays.asList("1"));
        AndroidCameraApi.ticketNo = "5550100100_120000";
        Global.assets_images_array.add(new Images("p.png", "/p.png", "/p.png", "new", false, "", "/p.png", "Technician", 0.0, 0.0));
        NewCardActivity card = start(NewCardActivity.class, new Intent(context, NewCardActivity.class));
        ((EditText) card.findViewById(R.id.descriptionText)).setText("Gas smell");
        // With a description but no address, the address check is the one that raises the toast.
        next(card);
        assertEquals("Please enter address", ShadowToast.getTextOfLatestToast());
        ((EditText) card.findViewById(R.id.addressValue)).setText("1 Elm St");
        ((EditText) card.findViewById(R.id.meterNoValue)).setText("MTR00010001007");
        next(card);
        // Once an address is entered, this meter number is refused, so nothing is written under
        // the ticket and no screen starts.
        assertEquals(card.getString(R.string.invalid_meternumber_value), ShadowToast.getTextOfLatestToast());
        // Firebase's REST interface answers a path that holds nothing with JSON null.
        assertTrue(stored("demo-utility/yellowCards/5550100100_120000").isJsonNull());
        assertNull(shadowOf(card).getNextStartedActivity());
    }

    /** The camera's sensor: a capture request draws a frame into its target, the photo's reader. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Sensor extends ShadowCameraCaptureSessionImpl {
        /**
         * Set by the test before any capture and shared with JpegFrame, which serves these bytes
         * as the frame's plane.
         */
        static byte[] jpeg;

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Posting a canvas on each target queues a frame there. The callback and handler are
            // never used, and 1 is returned as the sequence id.
            for (Surface target : request.getTargets()) {
                target.unlockCanvasAndPost(target.lockCanvas(null));
            }
            return 1;
        }
    }

    /** A frame of the photo's reader holds the sensor's JPEG in its one plane, as a JPEG reader's frame does. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class JpegFrame extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            // Strides of 0 fit a compressed plane, which has no rows or pixels to step over;
            // wrapping afresh on each call starts every reader at position 0.
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() {
                    return 0;
                }

                public int getPixelStride() {
                    return 0;
                }

                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(Sensor.jpeg);
                }
            }};
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    @Config(shadows = {Sensor.class, JpegFrame.class})
    public void aPhotoTakenCanBeDiscardedAndKeptWithoutOrWithTheDevicesPlace() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A black 800 by 600 JPEG from desktop ImageIO, the same size as the JPEG output declared
        // for the camera below.
        ImageIO.write(new java.awt.image.BufferedImage(800, 600, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Sensor.jpeg = jpeg.toByteArray();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowCharacteristics = Shadow.extract(characteristics);
        // Only one preview size, 960x720, and one JPEG size, 800x600, are offered, so the screen
        // has only these to choose from.
        shadowCharacteristics.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(960, 720)).addOutputSize(0x21 /* JPEG's internal format */, new Size(800, 600)).build());
        shadowCharacteristics.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        // Set directly, since this test skips sign-in.
        prefs.edit().putString("phoneNumber", "5550100100").putString("userID", "101").commit();

        ShowPictureTakenActivity shown = takePhoto(new Intent(context, AndroidCameraApi.class).putExtra("cardimage", "cardimage"));
        assertEquals(900, Global.bitmapOne.getWidth());
        // Discarding finishes the shown screen. The camera screen it starts is found by
        // nextStarted and reused in the leave-and-return run.
        shown.findViewById(R.id.discardPhoto).performClick();
        assertTrue(shown.isFinishing());
        // The camera screen left for a moment (the gallery opened and cancelled) and back still takes the photo.
        shown = takePhoto(nextStarted(shown, AndroidCameraApi.class), true);
        shown.findViewById(R.id.keepPhoto).performClick();

        // One photo is kept, and its latitude and the card's are 0.0 because no device place has
        // been set yet. thumbnailURL1 is the non-empty file that FingerPaint is asked to open.
        assertEquals(1, Global.assets_images_array.size());
        assertEquals(0.0, Global.assets_images_array.get(0).getLattitude(), 0);
        assertEquals(0.0, Global.addAssetLatitude, 0);
        Intent annotate = nextStarted(shown, FingerPaint.class);
        assertEquals(AndroidCameraApi.thumbnailURL1.getPath(), annotate.getStringExtra("bitmapshow"));
        assertTrue(AndroidCameraApi.thumbnailURL1.length() > 0);

        // With the device at a place the geocoder knows, the card takes that place's address.
        placeTheDevice(42.9986, -71.4518);
        shown = takePhoto(new Intent(context, AndroidCameraApi.class).putExtra("cardimage", "cardimage"));
        shown.findViewById(R.id.keepPhoto).performClick();
        waitFor("the place's address", () -> "7 Elm St, Manchester, NH 03101, USA".equals(Global.addressString));
        assertEquals("7 Elm St Manchester NH 03101", Global.streetNumber + " " + Global.street + " " + Global.city + " " + Global.stateAbbr + " " + Global.zipCode);
        assertEquals(42.9986, Global.addAssetLatitude, 1e-4);
    }

    /** The camera screen once its preview is showing (the view's texture made, as a device's display does), and a photo taken. */
    private ShowPictureTakenActivity takePhoto(Intent intent) {
        return takePhoto(intent, false);
    }

    /**
     * Robolectric shows no display, so the test sets a SurfaceTexture and calls
     * onSurfaceTextureAvailable itself with the declared preview size. Idling the main looper then
     * runs whatever that call queued.
     */
    private ShowPictureTakenActivity takePhoto(Intent intent, boolean leftAndBack) {
        AndroidCameraApi camera = start(AndroidCameraApi.class, intent);
        TextureView preview = camera.findViewById(R.id.textureview);
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 960, 720);
        shadowOf(Looper.getMainLooper()).idle();
        // A pause then a resume, with the looper idled afterwards, puts the screen through leaving
        // and returning before the shutter is pressed.
        if (leftAndBack) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(camera);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(camera);
            shadowOf(Looper.getMainLooper()).idle();
        }
        camera.findViewById(R.id.getpicture).performClick();
        return start(ShowPictureTakenActivity.class, nextStarted(camera, ShowPictureTakenActivity.class));
    }

    /**
     * Writes a solid 600x400 JPEG with the given position stored as EXIF GPS tags. Each call
     * overwrites the same picked.jpg in the cache dir.
     */
    private File galleryPhoto(double latitude, double longitude) throws IOException {
        File file = new File(context.getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setLatLong(latitude, longitude);
        exif.saveAttributes();
        return file;
    }

    private void choose(Activity screen, int row) {
        ListView list = screen.findViewById(R.id.problemtypeList);
        // performItemClick needs a view, so getView builds one for the row, and the row index
        // serves as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /**
     * Each screen's Next, and the card's Submit, is the nextBtn in the action bar's custom view.
     */
    private void next(Activity screen) {
        screen.getActionBar().getCustomView().findViewById(R.id.nextBtn).performClick();
    }

    /** The value at a path of the stand-in's Firebase tree. */
    private JsonElement stored(String path) throws IOException {
        // Reads the JSON at the path, with .json appended in the Firebase REST form, from a base
        // URL given as a system property.
        try (InputStream in = new URL(System.getProperty("yellowcard.standin") + "/firebase/" + path + ".json").openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private String uploaded(String key) {
        // Scans every row of the upload table and returns column 3 for the first row whose column
        // 1 equals the key, or null if none matches.
        try (android.database.Cursor rows = new DatabaseHelper(context).getAllData()) {
            while (rows.moveToNext()) {
                if (rows.getString(1).equals(key)) {
                    return rows.getString(3);
                }
            }
        }
        return null;
    }
}
