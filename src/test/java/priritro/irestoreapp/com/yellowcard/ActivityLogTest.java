/*
 * Robolectric tests of a card's activity log, run against the stubbed Firebase data and S3
 * pictures that CardTestBase sets up. Each test opens a card from the dashboard, clicks the log
 * button, waits for the "Activity Log" fragment to fill its list, then checks rows or taps one to
 * start UpdateDetailsView. The first test covers row order, the fixed check box and an entry's
 * text and map marker. The second compares downloaded pictures by their centre colour. The third
 * checks that an entry whose photo fails to download still opens its photo dialog.
 */
package priritro.irestoreapp.com.yellowcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import Application.Global;

/** J6: a card's activity log, and one of its entries opened. */
public class ActivityLogTest extends CardTestBase {
    // The placeholder profile pictures of stubs/data.json.
    private static final int ADMINS_COLOUR = 0xff8e24aa, TECHNICIANS_COLOUR = 0xff3f51b5;

    @Test
    public void theLogListsTheCardsUpdatesAndOpensOne() {
        // A later update that fixed the problem.
        Map<String, Object> fixed = new HashMap<>(readMap("demo-utility/yellowCardsUpdates/5550100200_091500/5550100200_092000"));
        // The copy keeps the fields of the existing update and changes only whether it fixed the
        // problem and when it was made.
        fixed.put("problemFixed", "yes");
        fixed.put("dateCreated", "2024-03-02T09:20:00.000Z");
        // Written before the card is opened, so the log loads it with the rest; the assertions
        // below expect it at position 2.
        FirebaseDatabase.getInstance(Global.FIREBASE_URL).getReference("demo-utility/yellowCardsUpdates/5550100200_091500/5550100200_093000").setValue(fixed);
        ViewSelectedCardActivity card = openFromDashboard("5550100200", "super123", "5550100200_091500").get();
        card.findViewById(R.id.logsViewBtn).performClick();
        RecyclerView entries = logs(card);
        // In the order they were made.
        assertEquals("Card created by Sam Supervisor", text(row(entries, 0), R.id.comments));
        assertEquals("Card has been Assigned To Tom Technician", text(row(entries, 1), R.id.comments));
        assertEquals("Sam Supervisor, Supervisor updated", text(row(entries, 1), R.id.userNamePosition));
        // A row shown again for the fixed update shows its check box.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) entries.getAdapter();
        // A fresh holder bound first to a non-fixed row and then to the fixed one shows that
        // binding turns the check box back on, rather than keeping what the first bind set.
        RecyclerView.ViewHolder reused = adapter.onCreateViewHolder(entries, 0);
        adapter.onBindViewHolder(reused, 0);
        assertEquals(View.GONE, reused.itemView.findViewById(R.id.fixedImage).getVisibility());
        adapter.onBindViewHolder(reused, 2);
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.fixedImage).getVisibility());

        tap(entries, 1);
        // nextStarted takes the intent the card screen fired on the tap, and start runs
        // UpdateDetailsView with it.
        UpdateDetailsView entry = start(UpdateDetailsView.class, nextStarted(card, UpdateDetailsView.class));
        assertEquals("Card has been Assigned To Tom Technician", text(entry.getWindow().getDecorView(), R.id.comments));
        assertEquals("Sam Supervisor", text(entry.getWindow().getDecorView(), R.id.userName));
        // Only the date is shown, with no time of day.
        assertEquals("03/01/2024", text(entry.getWindow().getDecorView(), R.id.dateTime));
        // The map and its marker appear asynchronously, so the test polls instead of asserting at
        // once.
        waitFor("the entry's place on the map", () -> UpdateDetailsView.mapFragment.getGoogleMap().getMarkers().size() == 1);
        assertEquals(new LatLng(42.1015, -72.5898), UpdateDetailsView.mapFragment.getGoogleMap().getMarkers().get(0).getPosition());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anEntrysPhotoAndTheProfilePicturesComeFromS3() {
        ViewSelectedCardActivity card = openFromDashboard("5550100100", "admin123", "5550100400_111500").get();
        // The drawer shows the admin's picture; the card's row, its submitter's.
        waitFor("the admin's picture", () -> centre(dashboard.findViewById(R.id.profileImg)) == ADMINS_COLOUR);
        RecyclerView cards = dashboard.findViewById(R.id.my_recycler_view);
        // position looks up the card's index in the dashboard list by its key.
        View cardRow = cards.findViewHolderForAdapterPosition(position(dashboard, cards, "5550100400_111500")).itemView;
        waitFor("the submitter's picture", () -> centre(cardRow.findViewById(R.id.userImage)) == TECHNICIANS_COLOUR);

        card.findViewById(R.id.logsViewBtn).performClick();
        RecyclerView entries = logs(card);
        // This entry has a photo, so its row shows the photo indicator.
        assertEquals(View.VISIBLE, row(entries, 0).findViewById(R.id.damageImage).getVisibility());
        waitFor("the updater's picture", () -> centre(row(entries, 0).findViewById(R.id.updateByImage)) == TECHNICIANS_COLOUR);
        tap(entries, 0);
        UpdateDetailsView entry = start(UpdateDetailsView.class, nextStarted(card, UpdateDetailsView.class));
        assertEquals("1 Photos", text(entry.getWindow().getDecorView(), R.id.imageCount));
        // The detail screen sets Global.bitmapUpdate only after the photo has downloaded.
        waitFor("the photo from S3", () -> Global.bitmapUpdate != null);
        assertEquals("Work photo 1", Global.update_images_array.get(0).getComments());
        waitFor("the updater's picture", () -> centre(entry.findViewById(R.id.userImage)) == TECHNICIANS_COLOUR);
        // Tapping the updater's picture opens the full-size view, which gets the picture's URL as
        // the "url" extra.
        MultipleImagesActivity full = openFrom(entry, entry.findViewById(R.id.userImage), MultipleImagesActivity.class);
        assertTrue(full.getIntent().getStringExtra("url").endsWith("/yc-demo-profile-pics/104.png"));
        waitFor("the full picture", () -> centre(((LinearLayout) full.findViewById(R.id.ll)).getChildAt(2)) == TECHNICIANS_COLOUR);
    }

    @Test
    public void anEntryWhosePhotoCannotBeHadStillOpensItsPhotoSlots() {
        // Points the entry's first photo at an object that does not exist, so its download fails.
        FirebaseDatabase.getInstance(Global.FIREBASE_URL).getReference("demo-utility/yellowCardsUpdates/5550100400_111500/5550100400_120000/images/0/original")
                .setValue("https://yc-demo-images.s3.amazonaws.com/demo-utility/missing.png");
        ViewSelectedCardActivity card = openFromDashboard("5550100100", "admin123", "5550100400_111500").get();
        card.findViewById(R.id.logsViewBtn).performClick();
        tap(logs(card), 0);
        UpdateDetailsView entry = start(UpdateDetailsView.class, nextStarted(card, UpdateDetailsView.class));
        // A hidden progress bar marks the end of the failed download; the photo button must still
        // open its dialog afterwards.
        waitFor("the failed download", () -> entry.findViewById(R.id.progress).getVisibility() == View.GONE);
        entry.findViewById(R.id.updateImageBtn).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private RecyclerView logs(ViewSelectedCardActivity card) {
        // The fragment is added after the click and its adapter is filled later, so the test waits
        // until both exist and the list is non-empty.
        waitFor("the log", () -> card.getSupportFragmentManager().findFragmentByTag("Activity Log") != null
                && ((RecyclerView) card.getSupportFragmentManager().findFragmentByTag("Activity Log").getView()
                .findViewById(R.id.my_recycler_view)).getAdapter().getItemCount() > 0);
        return card.getSupportFragmentManager().findFragmentByTag("Activity Log").getView().findViewById(R.id.my_recycler_view);
    }

    private static View row(RecyclerView entries, int position) {
        View root = entries.getRootView();
        // RecyclerView creates holders only for rows it has laid out. A 480 by 4000 layout gives
        // the rows these tests read room, so findViewHolderForAdapterPosition finds them.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        return entries.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Assumes the view with that id is a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
