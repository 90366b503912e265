/*
 * Signs in as users of different roles and checks what DashboardScreen lists and does: which cards
 * each role sees, row colours and order, the lookups stored in Global and preferences, the
 * queued-photo upload, the upgrade prompt and the buttons' targets. rows() reads the laid-out
 * RecyclerView and sorts its child views by top edge, so shown() gives the screen's top-to-bottom
 * order rather than the adapter's. writeCard puts new cards into the realtime database under the
 * demo-utility tenant. Tests then waitFor the dashboard to follow the change.
 */
package priritro.irestoreapp.com.yellowcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import Application.Global;
import Database.DatabaseHelper;

/** J3: the dashboard as the sign-in opens it, on the stand-in data. */
public class DashboardTest extends AppTestBase {

    /**
     * An admin's sign-in, with one photo row already queued in the app's database as not uploaded.
     */
    @Test
    public void anAdminSeesTheDepartmentsCardsHasPendingPhotosUploadedAndOpensACard() throws Exception {
        // A photo that an earlier card submission queued and could not upload.
        byte[] photo = new byte[70000];
        // Fills the photo with a position-dependent pattern, so the byte-for-byte compare after
        // download fails on any truncated or shifted upload.
        for (int i = 0; i < photo.length; i++) {
            photo[i] = (byte) (i * 31);
        }
        File file = new File(context.getFilesDir(), "5550100100_150000-0.png");
        Files.write(file.toPath(), photo);
        DatabaseHelper rows = new DatabaseHelper(context);
        // The last argument is the upload state that uploaded() reads from column 3; "NO" queues
        // the row for upload.
        rows.insertData("5550100100_150000", "5550100100_150000-0.png", file.getPath(), "NO");

        DashboardScreen dashboard = signInToDashboard("5550100100", "admin123");

        // The first-run notice, once.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The first-run notice. Pressing OK sets the counter preference to 0, and the later
        // restart checks that no new notice appears.
        assertTrue(shadowOf(notice).getMessage().toString().startsWith("Notifications have been set"));
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls because OK's handler writes the preference; the default of 1 keeps the condition
        // false until it does.
        waitFor("the notice's OK", () -> prefs.getInt("counter", 1) == 0);

        // Department 1 in every location; its closed card 5550100100_121500 is left out.
        waitFor("the cards", () -> shown(dashboard).size() > 0);
        // One row only: the admin's department spans every location, but its closed card is left
        // out.
        assertEquals(Arrays.asList("5550100400_111500"), shown(dashboard));
        assertEquals("Responsible Department to Corrosion, Problem Type to Corroded meter", row(dashboard, 0, R.id.descriptionData));

        // The configuration, the department's assignees and the user's notification rule.
        waitFor("the notification rule", () -> prefs.contains("Actions"));
        // Global's lookup maps turn ids into labels: status "1" reads Open, priority "3" reads
        // Low.
        assertEquals("Open", Global.statusHashmap.get("1"));
        assertEquals("Low", Global.priorityHashmap.get("3"));
        assertTrue(prefs.getString("assignedToList", "").contains("\"primaryPhone\":\"5550100400\""));
        assertFalse(prefs.getString("assignedToList", "").contains("5550100300"));
        assertEquals("[{\"name\":\"Text\",\"value\":\"sms\",\"selected\":false},{\"name\":\"Email\",\"value\":\"email\",\"selected\":true},"
                + "{\"name\":\"In-app\",\"value\":\"pushNotifications\",\"selected\":true}]", prefs.getString("Actions", ""));

        // The queued photo goes to S3 and its row is marked done.
        waitFor("the upload", () -> "YES".equals(uploaded(rows)));
        // Global.s3 is the app's client. The presigned URL is valid for 60 seconds and is
        // downloaded and compared with the bytes written above.
        URL object = Global.s3.generatePresignedUrl("yc-demo-images/demo-utility", "5550100100_150000-0.png",
                new Date(System.currentTimeMillis() + 60000));
        try (InputStream in = object.openStream()) {
            assertArrayEquals(photo, in.readAllBytes());
        }

        RecyclerView list = dashboard.findViewById(R.id.my_recycler_view);
        // Tapping row 0 starts the detail screen with the card's ticket number as the intent
        // extra.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent card = nextStarted(dashboard, ViewSelectedCardActivity.class);
        assertEquals("5550100400_111500", card.getStringExtra("ticketNumber"));
        ViewSelectedCardActivity detail = start(ViewSelectedCardActivity.class, card);
        waitFor("the card's details", () -> true);
        assertEquals("Corroded meter", ((TextView) detail.findViewById(R.id.selectedProblemType)).getText().toString());
        assertEquals("7 Elm St", ((TextView) detail.findViewById(R.id.addressValue)).getText().toString());

        // Opened again (the launcher leads a signed-in user straight here), it shows no notice.
        start(DashboardScreen.class, new Intent(context, DashboardScreen.class));
        // assertSame on the latest alert proves the second start opened no new dialog.
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * A technician sees only open, active cards assigned to their own phone, and neither
     * view-cards button.
     */
    @Test
    public void aTechnicianSeesOnlyOpenCardsAssignedToThemAndFollowsChanges() {
        DashboardScreen dashboard = signInToDashboard("5550100400", "tech456");
        waitFor("the cards", () -> shown(dashboard).size() > 0);
        // 5550100100_121500 is assigned to them too, but closed.
        assertEquals(Arrays.asList("5550100400_111500"), shown(dashboard));
        assertEquals(View.GONE, dashboard.findViewById(R.id.viewCardBtn).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.viewYellowCardsBtn).getVisibility());

        // Of three new cards, only the first has status 1 and this technician's phone. The second
        // has another status and the third another assignee, so exactly one row is added.
        writeCard("5550100100_160000", 1, true, "NH_1", 1, "5550100400", "2025-01-02T10:00:00.000Z");
        writeCard("5550100100_170000", 2, true, "NH_1", 1, "5550100400", "2025-01-03T10:00:00.000Z");
        writeCard("5550100100_180000", 1, true, "NH_1", 1, "5550100300", "2025-01-04T10:00:00.000Z");
        waitFor("the new card", () -> shown(dashboard).size() == 2);
        // The new card, created later, is listed above the card that was already there.
        assertEquals(Arrays.asList("5550100100_160000", "5550100400_111500"), shown(dashboard));
    }

    /**
     * A supervisor in MA and department 2 sees cards whose STATE_DEPARTMENT key matches, whatever
     * its letter case.
     */
    @Test
    public void aSupervisorSeesTheCardsOfTheirStateAndDepartmentInAnyLetterCase() {
        DashboardScreen dashboard = signInToDashboard("5550100200", "super123");
        waitFor("the cards", () -> shown(dashboard).size() > 0);
        // Each new card tests one rule. "ma_2" must match despite its case, NH_2 is another state,
        // the third is inactive and the fourth has status 0, so only the first may appear.
        writeCard("5550100100_160000", 1, true, "ma_2", 2, "", "2025-01-02T10:00:00.000Z");
        writeCard("5550100100_170000", 1, true, "NH_2", 2, "", "2025-01-03T10:00:00.000Z");
        writeCard("5550100100_180000", 1, false, "MA_2", 2, "", "2025-01-04T10:00:00.000Z");
        writeCard("5550100100_190000", 0, true, "MA_2", 2, "", "2025-01-05T10:00:00.000Z");
        waitFor("the new card", () -> shown(dashboard).contains("5550100100_160000"));

        List<String> cards = shown(dashboard);
        // Newest dateCreated first, so the latest written card tops the list.
        assertEquals("5550100100_160000", cards.get(0));
        assertTrue(cards.containsAll(Arrays.asList("5550100200_131500", "5550100300_101500", "5550100200_091500")));
        assertFalse(cards.contains("5550100400_111500"));
        assertFalse(cards.contains("5550100100_170000"));
        assertFalse(cards.contains("5550100100_180000"));
        assertFalse(cards.contains("5550100100_190000"));
        // An unassigned card is marked red, an assigned one yellow.
        assertEquals(Color.RED, colour(dashboard, cards.indexOf("5550100300_101500")));
        assertEquals(Color.YELLOW, colour(dashboard, cards.indexOf("5550100200_091500")));

        // A row's picture opens the submitter's picture with the card's street, also after a row above it goes.
        RecyclerView list = dashboard.findViewById(R.id.my_recycler_view);
        ((CustomUI.MyRecyclerViewAdapter) list.getAdapter()).deleteItem(0);
        // deleteItem(0) shifted every holder up; the row now on top must open the pictures with
        // its own street, not the deleted card's.
        View top = rows(dashboard).get(0);
        top.findViewById(R.id.userImage).performClick();
        assertEquals(((TextView) top.findViewById(R.id.streetAddress)).getText().toString(),
                nextStarted(dashboard, MultipleImagesActivity.class).getStringExtra("userAddress"));
    }

    /**
     * Cards missing a state code, a creation date or the assignee's phone must still be listed.
     * Their latitude comes from loc, so each new card reads 43.0.
     */
    @Test
    public void aCardWithoutAStateCodeDateOrAssigneesPhoneIsListedAtItsPlace() throws JSONException {
        DashboardScreen dashboard = signInToDashboard("5550100200", "super123");
        waitFor("the cards", () -> shown(dashboard).size() > 0);
        // Trailing arguments name what writeCard removes. Two names remove a field inside a nested
        // map, as in address.stateShortName and assignedTo.phone. One name removes a top-level
        // field such as dateCreated.
        writeCard("5550100100_160000", 1, true, "MA_2", 2, "", "2025-01-02T10:00:00.000Z", "address", "stateShortName");
        writeCard("5550100100_170000", 1, true, "MA_2", 2, "", "2025-01-03T10:00:00.000Z", "assignedTo", "phone");
        writeCard("5550100100_180000", 1, true, "MA_2", 2, "", "", "dateCreated");
        List<String> cards = Arrays.asList("5550100100_160000", "5550100100_170000", "5550100100_180000");
        waitFor("the new cards", () -> shown(dashboard).containsAll(cards));
        for (Pojo.Tickets ticket : dashboard.tickets) {
            // Other tickets are compared with their own latitude, so only the three new cards are
            // held to 43.0.
            assertEquals(cards.contains(ticket.ticketNumber) ? 43.0 : ticket.latitude, ticket.latitude, 0);
        }
        // The other card model, of one problem type, reads a card whose address lacks its zip code, resolved or user address.
        JSONArray read = new JSONArray();
        // Three copies of a stored card, each with one address field removed and problemType set
        // to a single number instead of a list.
        for (String key : Arrays.asList("zipcode", "resolvedAddress", "userAddress")) {
            JSONObject card = new JSONObject(readMap("demo-utility/yellowCards/5550100200_091500")).put("problemType", 1);
            card.getJSONObject("address").remove(key);
            read.put(card);
        }
        // Each copy must parse and keep the stored latitude, 42.1025.
        List<Pojo.Tickets_cp> parsed = Pojo.Tickets_cp.fromJson(read, context);
        assertEquals(3, parsed.size());
        for (Pojo.Tickets_cp card : parsed) {
            assertEquals(42.1025, card.latitude, 0);
        }
    }

    /**
     * Department 5 has no assignees and no cards; imagesMap is cleared first so the dashboard also
     * loads with no problem-type images.
     */
    @Test
    public void aDepartmentWithoutAssigneesOrCardsShowsTheServicesMessageAndNoCards() {
        // Nor has the tenant any problem-type images.
        FirebaseDatabase.getInstance(Global.FIREBASE_URL).getReference("demo-utility/imagesMap").setValue(null);
        DashboardScreen dashboard = signInToDashboard("5550100600", "qa123");
        // Waits for the first toast, which must be the assignee service's message.
        waitFor("the assignees' answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No assignees found for department 5", ShadowToast.getTextOfLatestToast());
        waitFor("the cards", () -> dashboard.findViewById(R.id.noCardsAvailable).getVisibility() == View.VISIBLE);
        assertEquals(0, shown(dashboard).size());
        // With no assignees, nothing is stored under assignedToList.
        assertFalse(prefs.contains("assignedToList"));
    }

    @Test
    public void aForcedUpgradeAsksOnlyWhenTheStoreHoldsANewerVersion() {
        DashboardScreen dashboard = signInToDashboard("5550100600", "qa123");
        // The installed build is not older than the store's 1.1.7, so no dialog is created.
        waitFor("the store's version", () -> "1.1.7".equals(dashboard.latestVersion));
        assertNull(dashboard.dialog);
        // An older build installed: the store's version is offered.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.1.6";
        DashboardScreen again = start(DashboardScreen.class, new Intent(context, DashboardScreen.class));
        waitFor("the update dialog", () -> again.dialog != null);
        assertEquals("Update Available", shadowOf(again.dialog).getTitle().toString());
        assertTrue(shadowOf(again.dialog).getMessage().toString().endsWith("Please update to version 1.1.7 now"));
    }

    /**
     * Each button must start its mapped activity. getNextStartedActivity consumes one intent per
     * click, so intents do not pile up across the loop.
     */
    @Test
    public void theDrawerAndDashboardButtonsOpenTheirScreens() {
        DashboardScreen dashboard = signInToDashboard("5550100100", "admin123");
        Map<Integer, Class<?>> buttons = new HashMap<>();
        buttons.put(R.id.submitCardBtn, SelectProblemActivity.class);
        buttons.put(R.id.submitNewCardBtn, SelectProblemActivity.class);
        buttons.put(R.id.viewCardBtn, ViewCardActivity.class);
        buttons.put(R.id.viewYellowCardsBtn, ViewCardActivity.class);
        buttons.put(R.id.notificationsBtn, ManageNotificationActivity.class);
        buttons.put(R.id.updateProfileBtn, MyProfile.class);
        buttons.put(R.id.updateProfile, MyProfile.class);
        for (Map.Entry<Integer, Class<?>> button : buttons.entrySet()) {
            dashboard.findViewById(button.getKey()).performClick();
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(button.getValue().getName(), started.getComponent().getClassName());
        }
        assertTrue(Global.fromNewCard);
    }

    /** The ticket numbers the dashboard shows, top to bottom. */
    private List<String> shown(DashboardScreen dashboard) {
        List<String> tickets = new ArrayList<>();
        for (View row : rows(dashboard)) {
            // Strips the "Ticket #" prefix to leave the bare ticket number.
            tickets.add(((TextView) row.findViewById(R.id.ticketNumber)).getText().toString().replace("Ticket #", ""));
        }
        return tickets;
    }

    private String row(DashboardScreen dashboard, int fromTop, int id) {
        return ((TextView) rows(dashboard).get(fromTop).findViewById(id)).getText().toString();
    }

    private int colour(DashboardScreen dashboard, int fromTop) {
        // The assigned-status strip's background is a ColorDrawable: red for an unassigned card,
        // yellow for an assigned one.
        return ((ColorDrawable) rows(dashboard).get(fromTop).findViewById(R.id.assignedStatus).getBackground()).getColor();
    }

    /** The card rows, top to bottom, laid out on a screen tall enough for all. */
    private List<View> rows(DashboardScreen dashboard) {
        // Lays out the window at 480 by 4000, tall enough for every row, so each card has a child
        // view; a shorter window would leave rows unbound.
        View root = dashboard.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        RecyclerView list = dashboard.findViewById(R.id.my_recycler_view);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        // RecyclerView child order can differ from screen order after removals or recycling, so
        // rows are sorted by top edge.
        rows.sort((a, b) -> Integer.compare(a.getTop(), b.getTop()));
        return rows;
    }

    private static String uploaded(DatabaseHelper rows) {
        // Column 3 holds the upload state given as insertData's last argument; null when no row is
        // queued.
        try (Cursor cursor = rows.getAllData()) {
            return cursor.moveToFirst() ? cursor.getString(3) : null;
        }
    }

    /** Writes a card of the shape Pojo.Tickets reads through the app's Firebase classes, as another device would. */
    private void writeCard(String ticket, int status, boolean active, String compositeKey, int department,
                           String assigneePhone, String dateCreated, String... leftOut) {
        Map<String, Object> card = new HashMap<>();
        card.put("ticketNumber", ticket);
        card.put("status", status);
        card.put("isActive", active);
        card.put("dateCreated", dateCreated);
        card.put("responsibleParty", department);
        card.put("problemType", Arrays.asList(1));
        card.put("submittedBy", Map.of("name", "Alice Admin", "phone", "5550100100", "userId", 101, "role", "Admin"));
        card.put("assignedTo", new HashMap<>(Map.of("name", "", "email", "", "phone", assigneePhone, "userId", 0)));
        // The state code is the first two letters of compositeKey upper-cased, so "ma_2" writes MA
        // while the filter key keeps its case.
        card.put("address", new HashMap<>(Map.of("stateShortName", compositeKey.substring(0, 2).toUpperCase(), "userAddress", "1 Test St")));
        // address and assignedTo are HashMap copies so remove works on them; Map.of maps are
        // immutable and would throw.
        if (leftOut.length > 0) {
            (leftOut.length > 1 ? (Map<?, ?>) card.get(leftOut[0]) : card).remove(leftOut[leftOut.length - 1]);
        }
        // loc is added after the removal so it is never left out. Its coordinates are longitude
        // then latitude, as GeoJSON orders them, giving latitude 43.0.
        card.put("loc", Map.of("type", "Point", "coordinates", Arrays.asList(-71.4, 43.0)));
        card.put("YCMetadata", Map.of("filters", Map.of("STATE_DEPARTMENT", compositeKey)));
        // A write through the test's own database client reaches the dashboard's listener like a
        // write from another device.
        FirebaseDatabase.getInstance(Global.FIREBASE_URL).getReference("demo-utility").child("yellowCards").child(ticket).setValue(card);
    }
}
