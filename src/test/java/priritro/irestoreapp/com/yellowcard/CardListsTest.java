/*
 * Drives the "View cards" screens under Robolectric against the realtime database. Each test signs
 * in, opens ViewCardActivity from the dashboard and reads the ListViewFragment's ticket numbers
 * through rows(). rows() returns them only once the adapter's count matches the fragment's
 * results. Filter and sort choices are made in FilterActivity and SortActivity. After each choice
 * the cards controller is paused and resumed, then waitFor polls for the expected order. The map,
 * department, submitted-by-me and assign flows reuse the same helpers, and a refused filter query
 * is checked for the service's message.
 */
package priritro.irestoreapp.com.yellowcard;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import Application.Global;
import Pojo.DashboardDataObject;

/** J4: the card lists of "View cards": list, filter, sort, map, my cards, submitted by me and assign. */
public class CardListsTest extends AppTestBase {

    /**
     * One long scenario for the supervisor: row order, opening a row, filter and reset, sort and
     * reset, the map, then assigning from the department list. Later orderings expect the earlier
     * filter and sort to have been reset.
     */
    @Test
    public void listFilterSortMapAndAssignFromViewCards() {
        // A card not yet assigned has no assignedTo at all.
        card("5550100300_101500").child("assignedTo").setValue(null);
        // openViewCards taps the dashboard's button and builds the started ViewCardActivity
        // through setup(), so its fragments can be looked up by tag straight away.
        ActivityController<ViewCardActivity> cards = openViewCards("5550100200", "super123");
        ListViewFragment list = list(cards.get());
        // The supervisor's location is MA: every card there, the newest shown on top.
        waitFor("the cards of MA", () -> rows(list).equals(asList(
                "5550100200_091500", "5550100300_101500", "5550100100_121500", "5550100200_131500", "5550100200_141500")));
        // Row 3 of the five listed above is 5550100200_131500. row() lays out the window first so
        // the RecyclerView has bound a view holder at that position.
        row(list, 3).performClick();
        assertEquals("5550100200_131500", nextStarted(cards.get(), ViewSelectedCardActivity.class).getStringExtra("ticketNumber"));

        // A status filter: the list holds the filter query's cards.
        FilterActivity filter = openFrom(cards.get(), list.getView().findViewById(R.id.filterBtn), FilterActivity.class);
        // Opens the status type (row 0) and ticks rows 1 and 4 in its dialog; nothing is applied
        // until Show results is pressed.
        choose(filter, STATUS, OPEN, REOPENED);
        filter.findViewById(R.id.showResultsBtn).performClick();
        // Show results finishes FilterActivity; the pause and resume that follows mirrors the user
        // returning to the cards screen.
        assertTrue(filter.isFinishing());
        cards.pause().resume();
        waitFor("the open and re-opened cards", () -> rows(list).equals(asList("5550100200_091500", "5550100200_131500", "5550100200_141500")));
        // A change to a card leaves the filter's list as it is.
        card("5550100100_121500").child("dateModified").setValue("2024-04-01T09:00:00.000Z");
        // Idling the main looper delivers the database listener's callbacks first, so an unchanged
        // list means the change was ignored, not merely not yet delivered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("5550100200_091500", "5550100200_131500", "5550100200_141500"), rows(list));
        // The saved filter is JSON in shared preferences, keyed by query parameter; with rows 1
        // and 4 ticked the value is "1,4".
        assertEquals(singletonMap("&status", "1,4"), new Gson().fromJson(prefs.getString("savedFiltersHashMap", ""), Map.class));
        // Reset clears it: all cards again.
        filter = openFrom(cards.get(), list.getView().findViewById(R.id.filterBtn), FilterActivity.class);
        // The action bar's next button on FilterActivity clears the choices; the back press then
        // leaves without Show results, and the resume reloads all five cards.
        filter.getActionBar().getCustomView().findViewById(R.id.nextBtn).performClick();
        filter.onBackPressed();
        cards.pause().resume();
        waitFor("all cards", () -> rows(list).size() == 5);

        // Sorted by priority, then back to the default order.
        SortActivity sort = openFrom(cards.get(), list.getView().findViewById(R.id.sortBtn), SortActivity.class);
        // Clicks row BY_PRIORITY (2) of the sort list, which gives the order waited for below,
        // with the unassigned card last.
        shadowOf((ListView) sort.findViewById(R.id.problemtypeList)).performItemClick(BY_PRIORITY);
        sort.findViewById(R.id.showResultsBtn).performClick();
        cards.pause().resume();
        waitFor("the cards by priority", () -> rows(list).equals(asList(
                "5550100200_091500", "5550100200_131500", "5550100100_121500", "5550100200_141500", "5550100300_101500")));
        // A new card started now has no priority ticked: the sort's choice is not one.
        list.getView().findViewById(R.id.newCardsBtn).performClick();
        nextStarted(cards.get(), SelectProblemActivity.class);
        // PriorityActivity is started directly because only the state of its adapter is checked,
        // not the flow that reaches it.
        PriorityActivity priorities = start(PriorityActivity.class, new Intent(context, PriorityActivity.class));
        ListView priorityRows = priorities.findViewById(R.id.problemtypeList);
        // getView with a null convertView builds a fresh row, so the check mark's visibility comes
        // from the adapter's own state and not from a recycled view.
        assertEquals(View.GONE, priorityRows.getAdapter().getView(BY_PRIORITY, null, priorityRows).findViewById(R.id.chkMarkImage).getVisibility());
        sort = openFrom(cards.get(), list.getView().findViewById(R.id.sortBtn), SortActivity.class);
        // Same reset pattern as the filter: next clears the sort, Show results applies it, and the
        // list returns to the default date order.
        sort.getActionBar().getCustomView().findViewById(R.id.nextBtn).performClick();
        sort.findViewById(R.id.showResultsBtn).performClick();
        cards.pause().resume();
        waitFor("the cards by date", () -> rows(list).equals(asList(
                "5550100200_091500", "5550100300_101500", "5550100100_121500", "5550100200_131500", "5550100200_141500")));

        // The map: a marker per card, the unassigned one too, and a marker's card opens.
        cards.get().findViewById(R.id.mapViewBtn).performClick();
        // The map fragment may not be attached right after the click, so the test waits for it by
        // its tag before casting.
        waitFor("the map", () -> cards.get().getSupportFragmentManager().findFragmentByTag("Map View") != null);
        MapViewFragment map = (MapViewFragment) cards.get().getSupportFragmentManager().findFragmentByTag("Map View");
        GoogleMap googleMap = map.mMapView.getGoogleMap();
        // Five markers, one per card of the unfiltered list, including the card whose assignedTo
        // was removed at the start.
        waitFor("a marker per card", () -> googleMap.getMarkers().size() == 5);
        Marker unassigned = null;
        // Keeps the marker titled with the unassigned card's ticket number; if none matched,
        // unassigned stays null and the click below gets null.
        for (Marker marker : googleMap.getMarkers()) {
            unassigned = "5550100300_101500".equals(marker.getTitle()) ? marker : unassigned;
        }
        // Calls the map's info window listener directly, as a tap on the marker's window would.
        googleMap.getOnInfoWindowClickListener().onInfoWindowClick(unassigned);
        assertEquals("5550100300_101500", nextStarted(cards.get(), ViewSelectedCardActivity.class).getStringExtra("ticketNumber"));

        // Assign from the list of the department's cards.
        cards.get().findViewById(R.id.listViewBtn).performClick();
        // The department button starts a second ViewCardActivity. It is built from that intent,
        // and its list leaves out 5550100100_121500.
        cards.get().findViewById(R.id.deptCards).performClick();
        ActivityController<ViewCardActivity> deptCards = Robolectric.buildActivity(ViewCardActivity.class,
                nextStarted(cards.get(), ViewCardActivity.class)).setup();
        ListViewFragment deptList = list(deptCards.get());
        waitFor("the department's open cards", () -> rows(deptList).equals(asList(
                "5550100200_091500", "5550100300_101500", "5550100200_131500", "5550100200_141500")));
        // A row that moves up when the one above it goes assigns its own card.
        row(deptList, 1);
        ((CustomUI.ViewAllCardsAdapter) ((RecyclerView) deptList.getView().findViewById(R.id.my_recycler_view)).getAdapter()).deleteItem(0);
        AssignToActivity assign = openFrom(deptCards.get(), row(deptList, 0).findViewById(R.id.shareBtn), AssignToActivity.class);
        assertEquals("5550100300_101500", assign.getIntent().getStringExtra("ticketNumber"));
        View assignBtn = assign.getActionBar().getCustomView().findViewById(R.id.nextBtn);
        assignBtn.performClick();
        // With no assignee picked, next only shows a toast and AssignToActivity stays open.
        assertEquals("Please select an assignee", ShadowToast.getTextOfLatestToast());
        shadowOf((ListView) assign.findViewById(R.id.problemtypeList)).performItemClick(1);
        // Without the user's id stored, the assignment is refused and says so.
        String userId = prefs.getString("userID", "");
        // An empty user id makes the assignment fail; the id is restored before the third press,
        // which must then succeed and finish the screen.
        prefs.edit().putString("userID", "").commit();
        assignBtn.performClick();
        assertEquals("The card could not be assigned", ShadowToast.getTextOfLatestToast());
        prefs.edit().putString("userID", userId).commit();
        assignBtn.performClick();
        assertTrue(assign.isFinishing());

        // Reads the card back: assignee and assigner are nested maps, and the phone is stored as a
        // number, hence the long literal.
        Map<String, Object> assigned = readMap("demo-utility/yellowCards/5550100300_101500");
        assertEquals("Tom Technician", ((Map<?, ?>) assigned.get("assignedTo")).get("name"));
        assertEquals(5550100300L, ((Map<?, ?>) assigned.get("assignedTo")).get("phone"));
        assertEquals("Sam Supervisor", ((Map<?, ?>) assigned.get("assignedBy")).get("name"));
        assertEquals(true, assigned.get("isRecordViewed"));
        assertEquals(true, ((Map<?, ?>) assigned.get("YCMetadata")).get("triggerGCFEvents"));
        Map<String, Object> updates = readMap("demo-utility/yellowCardsUpdates/5550100300_101500");
        // Exactly one update is written for the assignment: an audit entry whose comment names the
        // assignee.
        assertEquals(1, updates.size());
        Map<?, ?> audit = (Map<?, ?>) updates.values().iterator().next();
        assertEquals("AUDIT", audit.get("eventType"));
        assertEquals("Card has been Assigned To Tom Technician", audit.get("comments"));
        // The list follows the change: the card stays in the department's list, now assigned.
        waitFor("the card shown as assigned", () -> rows(deptList).equals(asList("5550100200_091500", "5550100300_101500", "5550100200_131500", "5550100200_141500"))
                && "5550100300".equals(((DashboardDataObject) deptList.results.get(1)).getAssigneePhone()));
    }

    /**
     * The admin's view spans all locations, so six cards are listed instead of the supervisor's
     * five.
     */
    @Test
    public void aDepartmentAndSeveralStatusesNarrowTheListAndTheMapOfAllLocations() {
        // Gives the first card seven problem types so its row overflows into a "+N more..."
        // suffix.
        card("5550100200_091500").child("problemType").setValue(asList(1, 2, 3, 4, 5, 6, 7));
        // The admin sees all locations ("&state=" in the query); the department goes by its id.
        ActivityController<ViewCardActivity> cards = openViewCards("5550100100", "admin123");
        ListViewFragment list = list(cards.get());
        waitFor("all cards", () -> rows(list).size() == 6);
        // A row shown again for a card of fewer types drops the first card's "+2 more...".
        RecyclerView recycler = list.getView().findViewById(R.id.my_recycler_view);
        // Binds two cards into one created holder in turn, as recycling does. The second bind must
        // clear the suffix text the first set, or a reused row would show another card's count.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) recycler.getAdapter();
        RecyclerView.ViewHolder reused = adapter.onCreateViewHolder(recycler, 0);
        adapter.onBindViewHolder(reused, rows(list).indexOf("5550100200_091500"));
        assertEquals("  +2 more...", ((TextView) reused.itemView.findViewById(R.id.moreItems)).getText().toString());
        adapter.onBindViewHolder(reused, rows(list).indexOf("5550100200_131500"));
        assertEquals("", ((TextView) reused.itemView.findViewById(R.id.moreItems)).getText().toString());
        FilterActivity filter = openFrom(cards.get(), list.getView().findViewById(R.id.filterBtn), FilterActivity.class);
        // Picks the department type (row 2) and then the status type (row 0); both choices are
        // kept and applied together.
        choose(filter, DEPARTMENT, C_AND_M);
        choose(filter, STATUS, OPEN, REOPENED);
        filter.findViewById(R.id.showResultsBtn).performClick();
        cards.pause().resume();
        waitFor("the open and re-opened cards of C&M", () -> rows(list).equals(asList("5550100200_091500", "5550100200_131500", "5550100200_141500")));

        cards.get().findViewById(R.id.mapViewBtn).performClick();
        waitFor("the map", () -> cards.get().getSupportFragmentManager().findFragmentByTag("Map View") != null);
        GoogleMap googleMap = ((MapViewFragment) cards.get().getSupportFragmentManager().findFragmentByTag("Map View")).mMapView.getGoogleMap();
        // The map follows the same filtered query: three markers, one per listed card.
        waitFor("their markers", () -> googleMap.getMarkers().size() == 3);
    }

    /**
     * Submitted by me lists only the signed-in user's cards, newest first, the reverse of the main
     * list's oldest-first order.
     */
    @Test
    public void submittedByMeListsTheUsersOwnCardsNewestFirst() {
        ActivityController<ViewCardActivity> cards = openViewCards("5550100200", "super123");
        cards.get().findViewById(R.id.byMeCards).performClick();
        ActivityController<ViewCardActivity> byMe = Robolectric.buildActivity(ViewCardActivity.class,
                nextStarted(cards.get(), ViewCardActivity.class)).setup();
        ListViewFragment list = list(byMe.get());
        waitFor("the cards Sam submitted", () -> rows(list).equals(asList("5550100200_141500", "5550100200_131500", "5550100200_091500")));
        // INVISIBLE rather than GONE, so the hidden filter button still keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, list.getView().findViewById(R.id.filterBtn).getVisibility());
    }

    /**
     * The token is replaced only after the list has been opened, so only requests made afterwards
     * carry the expired value.
     */
    @Test
    public void aRefusedFilterQueryShowsTheServicesMessage() {
        ActivityController<ViewCardActivity> cards = openViewCards("5550100200", "super123");
        // The service no longer takes the stored access token.
        prefs.edit().putString("token", "token-expired").commit();
        ListViewFragment list = list(cards.get());
        FilterActivity filter = openFrom(cards.get(), list.getView().findViewById(R.id.filterBtn), FilterActivity.class);
        choose(filter, STATUS, OPEN);
        filter.findViewById(R.id.showResultsBtn).performClick();
        cards.pause().resume();
        waitFor("the refusal", () -> "Invalid user or access token".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Rows of the pick lists, as UIData orders them. */
    private static final int STATUS = 0, DEPARTMENT = 2, OPEN = 1, REOPENED = 4, C_AND_M = 1, BY_PRIORITY = 2;

    /** Ticks values (by row) of one filter type (by row) in FilterActivity's pick list. */
    private static void choose(FilterActivity filter, int type, int... values) {
        // Clicking a filter type opens a dialog. getLatestDialog() picks it up, so it must be read
        // right after the click, before any other dialog opens.
        shadowOf((ListView) filter.findViewById(R.id.filterTypeList)).performItemClick(type);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int value : values) {
            shadowOf((ListView) dialog.findViewById(R.id.problemtypeList)).performItemClick(value);
        }
        // Dismissing keeps the ticks, so choose can be called again for another type, as the
        // department-and-status test does.
        dialog.dismiss();
    }

    /**
     * Each call signs in afresh and returns a set-up controller that the caller can pause and
     * resume.
     */
    private ActivityController<ViewCardActivity> openViewCards(String phone, String password) {
        DashboardScreen dashboard = signInToDashboard(phone, password);
        dashboard.findViewById(R.id.viewYellowCardsBtn).performClick();
        return Robolectric.buildActivity(ViewCardActivity.class, nextStarted(dashboard, ViewCardActivity.class)).setup();
    }

    private static ListViewFragment list(ViewCardActivity cards) {
        return (ListViewFragment) cards.getSupportFragmentManager().findFragmentByTag("List View");
    }

    /** The ticket numbers of the list's rows, in the adapter's order. */
    private static List<String> rows(ListViewFragment list) {
        // Stays empty while the adapter is unset or its count differs from results, so a waitFor
        // comparing rows never matches a half-updated list.
        List<String> rows = new ArrayList<>();
        RecyclerView recycler = list.getView().findViewById(R.id.my_recycler_view);
        if (recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == list.results.size()) {
            for (Object row : list.results) {
                rows.add(((DashboardDataObject) row).getTicketNumber());
            }
        }
        return rows;
    }

    /** The view of one row, laid out as the screen shows it. */
    private View row(ListViewFragment list, int position) {
        // Lays out the window at 480 by 4000 so the RecyclerView binds holders for the rows.
        // findViewHolderForAdapterPosition returns null for a row not laid out, which would throw
        // here.
        View root = list.getActivity().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        RecyclerView recycler = list.getView().findViewById(R.id.my_recycler_view);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static DatabaseReference card(String ticketNumber) {
        // The card's node under the demo-utility tenant; tests write through it to change a card
        // outside the app's screens.
        return FirebaseDatabase.getInstance(Global.FIREBASE_URL).getReference("demo-utility").child("yellowCards").child(ticketNumber);
    }
}
