package priritro.irestoreapp.com.yellowcard;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;


import Database.DatabaseHelper;

/** Opens a card as the user does, from the dashboard, where the device's location is known. */
public abstract class CardTestBase extends AppTestBase {
    static final double LATITUDE = 42.1015;
    static final double LONGITUDE = -72.5898;

    @Before
    public void knowTheDevicesLocation() {
        placeTheDevice(LATITUDE, LONGITUDE);
    }

    protected DashboardScreen dashboard;

    /** Signs in, taps the card's row on the dashboard and opens the detail screen that the tap starts. */
    protected ActivityController<ViewSelectedCardActivity> openFromDashboard(String phone, String password, String ticketNumber) {
        dashboard = signInToDashboard(phone, password);
        RecyclerView cards = dashboard.findViewById(R.id.my_recycler_view);
        waitFor("the card " + ticketNumber, () -> onDashboard(ticketNumber));
        tap(cards, position(dashboard, cards, ticketNumber));
        ActivityController<ViewSelectedCardActivity> card = Robolectric.buildActivity(ViewSelectedCardActivity.class,
                nextStarted(dashboard, ViewSelectedCardActivity.class)).setup();
        waitFor("the card's screen", () -> true);
        return card;
    }

    /** Whether the dashboard lists the card. */
    protected boolean onDashboard(String ticketNumber) {
        return position(dashboard, dashboard.findViewById(R.id.my_recycler_view), ticketNumber) >= 0;
    }

    /** Taps a row of a list, laid out as the screen shows it. */
    protected static void tap(RecyclerView list, int position) {
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static int position(DashboardScreen dashboard, RecyclerView cards, String ticketNumber) {
        for (int i = 0; cards.getAdapter() != null && i < cards.getAdapter().getItemCount(); i++) {
            if (dashboard.tickets.get(i).ticketNumber.equals(ticketNumber)) {
                return i;
            }
        }
        return -1;
    }

    /** From the dashboard's "View cards", taps the card's row in the list and opens the detail screen that the tap starts. */
    protected ActivityController<ViewSelectedCardActivity> openFromViewCards(String ticketNumber) {
        return openFromList(openFrom(dashboard, dashboard.findViewById(R.id.viewYellowCardsBtn), ViewCardActivity.class), ticketNumber);
    }

    /** Taps the card's row in a list of cards and opens the detail screen that the tap starts. */
    protected ActivityController<ViewSelectedCardActivity> openFromList(ViewCardActivity cards, String ticketNumber) {
        ListViewFragment list = (ListViewFragment) cards.getSupportFragmentManager().findFragmentByTag("List View");
        waitFor("the card " + ticketNumber + " in the list", () -> listed(list, ticketNumber) >= 0);
        tap(list.getView().findViewById(R.id.my_recycler_view), listed(list, ticketNumber));
        return Robolectric.buildActivity(ViewSelectedCardActivity.class, nextStarted(cards, ViewSelectedCardActivity.class)).setup();
    }

    private static int listed(ListViewFragment list, String ticketNumber) {
        RecyclerView rows = list.getView().findViewById(R.id.my_recycler_view);
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getItemCount() && i < list.tickets.size(); i++) {
            if (list.tickets.get(i).ticketNumber.equals(ticketNumber)) {
                return i;
            }
        }
        return -1;
    }

    /** The newest of the card's updates, which number count. */
    protected Map<?, ?> newestUpdate(String ticketNumber, int count) {
        Map<String, Object> updates = readMap("demo-utility/yellowCardsUpdates/" + ticketNumber);
        assertEquals(count, updates.size());
        Map<?, ?> newest = null;
        for (Object entry : updates.values()) {
            if (newest == null || ((String) ((Map<?, ?>) entry).get("dateCreated")).compareTo((String) newest.get("dateCreated")) > 0) {
                newest = (Map<?, ?>) entry;
            }
        }
        return newest;
    }

    /** The upload state of the first photo queued in the app's database: NO or YES. */
    protected String uploaded() {
        try (Cursor cursor = new DatabaseHelper(context).getAllData()) {
            return cursor.moveToFirst() ? cursor.getString(3) : null;
        }
    }
}
