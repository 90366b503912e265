/*
 * Before each test, two 600x400 PNGs, one solid blue and one solid green, are written to the
 * external Pictures dir and added to Global.assets_images_array with comments and a position. Only
 * the first is placed in the review lists. The tests then drive the grid, full-image, zoom, review
 * and annotate screens. They check results by the colour at an image's centre, by the Global
 * lists, and by Global's location and address fields.
 */
package priritro.irestoreapp.com.yellowcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import Application.Global;
import Pojo.Images;

/** J9: the photo grid, the full image with its info, zoom, and the review with annotate, delete and add. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoScreensTest extends AppTestBase {
    private static final int BLUE = 0xff3366cc;
    private static final int GREEN = 0xff33cc66;
    private File north;
    private File south;

    @Before
    public void twoPhotos() throws IOException {
        north = photo("north.png", BLUE);
        south = photo("south.png", GREEN);
        Global.assets_images_array.add(image(north, "North side"));
        Global.assets_images_array.add(image(south, "South side"));
        // The review reads images_array and images_comment as parallel lists; clearing them leaves
        // just the north photo and its comment.
        Global.images_array.clear();
        Global.images_comment.clear();
        Global.images_array.add(north.getPath());
        Global.images_comment.add("North side");
    }

    @Test
    public void thePhotosAreShownZoomedAndAnnotated() {
        ViewAllImagesActivity grid = start(ViewAllImagesActivity.class, new Intent(context, ViewAllImagesActivity.class).putExtra("isEditActive", true));
        GridView cells = grid.findViewById(R.id.grid);
        assertEquals(2, cells.getAdapter().getCount());
        // Cell 1 opens the south photo in full. By child index, the layout holds an info button at
        // 1, the image at 2 and the comment at 3.
        cells.performItemClick(cells.getAdapter().getView(1, null, cells), 1, 1);
        MultipleImagesActivity full = start(MultipleImagesActivity.class, nextStarted(grid, MultipleImagesActivity.class));
        LinearLayout shown = full.findViewById(R.id.ll);
        assertEquals(GREEN, centre(shown.getChildAt(2)));
        assertEquals("South side", ((TextView) shown.getChildAt(3)).getText().toString());
        shown.getChildAt(1).performClick();
        assertEquals("South side", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ReviewPhotosActivity review = start(ReviewPhotosActivity.class, new Intent(context, ReviewPhotosActivity.class));
        View row = firstRow(review);
        assertEquals("North side", ((TextView) row.findViewById(R.id.commentsText)).getText().toString());
        row.findViewById(R.id.ycImage).performClick();
        PinchZoomActivity zoom = start(PinchZoomActivity.class, nextStarted(review, PinchZoomActivity.class));
        assertEquals(BLUE, centre(zoom.findViewById(R.id.imageView)));

        // Annotate starts FingerPaint for a result. The test starts it itself and sets the calling
        // activity so that its result code can be read.
        row.findViewById(R.id.annotateBtn).performClick();
        Intent annotate = shadowOf(review).getNextStartedActivityForResult().intent;
        FingerPaint paint = start(FingerPaint.class, annotate);
        shadowOf(paint).setCallingActivity(review.getComponentName());
        View drawing = ((ViewGroup) paint.findViewById(R.id.paintLayout)).getChildAt(0);
        // The horizontal stroke runs across the middle from 10% to 90% of the width, so the centre
        // of the saved picture turns red.
        stroke(drawing, drawing.getWidth() * 0.1f, drawing.getWidth() * 0.9f, drawing.getHeight() / 2f);
        paint.getActionBar().getCustomView().findViewById(R.id.nextBtn).performClick();
        // Done writes the drawing over the original file and finishes with 200, and the review
        // refreshes its row when given that code.
        assertEquals(200, shadowOf(paint).getResultCode());
        assertTrue(paint.isFinishing());
        Bitmap saved = BitmapFactory.decodeFile(north.getPath());
        assertEquals(Color.RED, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
        shadowOf(review).receiveResult(annotate, 200, null);
        assertEquals(Color.RED, centre(firstRow(review).findViewById(R.id.ycImage)));
    }

    @Test
    public void theGridDeletesOnlyInEditModeAndTheRemainingPhotosPlaceIsKept() {
        ViewAllImagesActivity viewOnly = start(ViewAllImagesActivity.class, new Intent(context, ViewAllImagesActivity.class));
        // Without isEditActive the grid hides add and has no long-click listener, so nothing can
        // be deleted.
        assertEquals(View.GONE, viewOnly.findViewById(R.id.add).getVisibility());
        assertNull(((GridView) viewOnly.findViewById(R.id.grid)).getOnItemLongClickListener());

        Global.addressString = "1 Elm St";
        ViewAllImagesActivity grid = start(ViewAllImagesActivity.class, new Intent(context, ViewAllImagesActivity.class).putExtra("isEditActive", true));
        GridView cells = grid.findViewById(R.id.grid);
        // One of two deleted: the card is where the remaining photo was taken.
        cells.getOnItemLongClickListener().onItemLongClick(cells, null, 1, 1);
        assertEquals(42.36, Global.addAssetLatitude, 0);
        assertEquals(-71.06, Global.addAssetLongitude, 0);
        // Deleting the last photo also resets the card's latitude to 0.0 and its address to empty.
        cells.getOnItemLongClickListener().onItemLongClick(cells, null, 0, 0);
        assertEquals(0, cells.getAdapter().getCount());
        assertEquals(0, Global.assets_images_array.size());
        assertEquals(0.0, Global.addAssetLatitude, 0);
        assertEquals("", Global.addressString);
        // With the grid empty, add opens the camera and finishes the grid.
        grid.findViewById(R.id.add).performClick();
        nextStarted(grid, AndroidCameraApi.class);
        assertTrue(grid.isFinishing());

        // A work update's photos alike: the update is where the remaining photo was taken, with its address.
        UpdateCardActivity.updateImage = true;
        Global.update_images_array.add(new Images(north.getName(), north.getPath(), north.getPath(), "new", false, "", north.getPath(), "Technician", 42.1015, -72.5898));
        Global.update_images_array.add(image(south, "South side"));
        Global.addAssetLatitude = 42.36;
        grid = start(ViewAllImagesActivity.class, new Intent(context, ViewAllImagesActivity.class).putExtra("isEditActive", true));
        cells = grid.findViewById(R.id.grid);
        cells.getOnItemLongClickListener().onItemLongClick(cells, null, 1, 1);
        assertEquals(42.1015, Global.addAssetLatitude, 0);
        // After the delete, the address is found from the remaining photo's position later, hence
        // the wait on the city.
        waitFor("the remaining photo's address", () -> "Springfield".equals(Global.city));
        assertEquals("12 Main St", Global.streetNumber + " " + Global.street);
    }

    @Test
    public void aPictureThatCannotBeHadShowsNothing() throws IOException {
        File text = new File(context.getCacheDir(), "notes.png");
        Files.write(text.toPath(), "not a picture".getBytes());
        String store = System.getProperty("yellowcard.standin") + "/store/apps/details?id=" + context.getPackageName();
        // Three sources yield no picture: a file holding text, a name with no scheme, and an HTTP
        // page that is not an image. Each ends with the spinner hidden and the layout empty.
        for (String url : new String[]{text.getPath(), "no-http-photo", store}) {
            MultipleImagesActivity full = start(MultipleImagesActivity.class, new Intent(context, MultipleImagesActivity.class).putExtra("url", url));
            // Loading ends after a delay, so the test waits for the spinner to leave VISIBLE.
            waitFor("the download's end", () -> full.findViewById(R.id.progressBar_cyclic).getVisibility() != View.VISIBLE);
            assertEquals(0, ((LinearLayout) full.findViewById(R.id.ll)).getChildCount());
        }
    }

    @Test
    public void theReviewDeletesAndAdds() {
        Global.images_array.add(south.getPath());
        Global.images_comment.add("South side");
        ReviewPhotosActivity review = start(ReviewPhotosActivity.class, new Intent(context, ReviewPhotosActivity.class));
        // Deleting the first row removes both its path and its comment, shifting the south photo
        // to index 0.
        firstRow(review).findViewById(R.id.deleteBtn).performClick();
        assertEquals(south.getPath(), Global.images_array.get(0));
        assertEquals(1, Global.images_comment.size());
        assertEquals("South side", ((TextView) firstRow(review).findViewById(R.id.commentsText)).getText().toString());
        // Cancel in the action bar starts the camera and finishes the review.
        review.getActionBar().getCustomView().findViewById(R.id.cancelBtn).performClick();
        nextStarted(review, AndroidCameraApi.class);
        assertTrue(review.isFinishing());
    }

    private View firstRow(ReviewPhotosActivity review) {
        // Idling lets the RecyclerView lay out its rows; before layout, getChildAt(0) gives null.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) review.findViewById(R.id.my_recycler_view)).getChildAt(0);
    }

    /** A finger drawn across the view at height y. */
    private void stroke(View view, float fromX, float toX, float y) {
        // All events share one down time; the ten moves step 1 ms apart through evenly spaced
        // points, with i = 5 landing at the middle, and the up comes at +11 ms.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 11, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private File photo(String name, int colour) throws IOException {
        // A PNG is lossless, so the centre pixel compares exactly with BLUE or GREEN.
        File file = new File(context.getExternalFilesDir("Pictures"), name);
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private Images image(File file, String comments) {
        // The file's path fills all three path arguments. Every photo is placed at 42.36, -71.06,
        // the position the grid keeps after deleting the other photo.
        return new Images(file.getName(), file.getPath(), file.getPath(), "new", false, comments, file.getPath(), "Technician", 42.36, -71.06);
    }
}
