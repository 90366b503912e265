/*
 * Pushes one data message straight into MyFirebaseMessagingService and follows it to the card it
 * names. The notification is first read off the NotificationManager shadow, and its RemoteViews
 * are inflated to check the text. Firing its content PendingIntent records a NotificationActivity
 * start on the Application shadow. That activity is started by hand, and the looper is advanced
 * until it has loaded the card and started ViewSelectedCardActivity. Further database writes check
 * that a later change starts no second detail. They also check that a card with its assignee and
 * customer deleted still opens.
 */
package priritro.irestoreapp.com.yellowcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import Application.Global;

/** J11: a push message posts a notification that opens its card. */
public class PushMessageTest extends AppTestBase {

    /** The extras of a data message as Google Play services hands it to the app. */
    private static Bundle dataMessage(String ticketNumber) {
        // from, google.message_id and google.sent_time are the keys RemoteMessage reads its
        // metadata from. ticketNumber, message and profilePicUrl are the app's own data fields.
        Bundle data = new Bundle();
        data.putString("from", "100000000001");
        data.putString("google.message_id", "0:1709300100000000%c0ffee");
        data.putLong("google.sent_time", 1709300100000L);
        data.putString("ticketNumber", ticketNumber);
        data.putString("message", "Card 5550100200_091500 has been assigned to you");
        // The sender's picture; the stand-in has none, so the notification goes out without it.
        data.putString("profilePicUrl", System.getProperty("yellowcard.standin") + "/yc-demo-profile-pics-thumbnails/102.png");
        return data;
    }

    @Test
    public void aPushMessagePostsANotificationThatOpensItsCard() throws PendingIntent.CanceledException {
        // The card screen opened at the end shows problem names, and this wait ensures the
        // dashboard has already stored problemTypeHashMap before the message arrives.
        signInToDashboard("5550100100", "admin123");
        waitFor("the problem types cached by the dashboard", () -> prefs.contains("problemTypeHashMap"));

        // setupService creates the service and runs onCreate, so onMessageReceived can be called
        // on it directly, without a broadcast.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(dataMessage("5550100200_091500")));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The count is polled rather than read at once, because the notification is posted only
        // after the message's work completes.
        waitFor("the notification", () -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // contentView is a RemoteViews, and apply inflates it into a real View so its R.id.text
        // can be read.
        View shown = notification.contentView.apply(context, null);
        assertEquals("Card 5550100200_091500 has been assigned to you", ((TextView) shown.findViewById(R.id.text)).getText().toString());

        // Tapping it opens NotificationActivity, which loads the card and opens its detail.
        notification.contentIntent.send();
        // A PendingIntent sent from a plain context records its start on the Application shadow,
        // not on any activity.
        Intent tapped = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("5550100200_091500", tapped.getStringExtra("pushReportId"));
        NotificationActivity opened = start(NotificationActivity.class, tapped);
        // This runs the main looper's tasks due within two seconds of Robolectric clock time,
        // which lets the card load and the detail start happen.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent detail = nextStarted(opened, ViewSelectedCardActivity.class);
        // The city extra comes from the loaded card, not from the push message.
        assertEquals("Springfield", detail.getStringExtra("city"));
        ViewSelectedCardActivity card = start(ViewSelectedCardActivity.class, detail);
        assertEquals("5550100200_091500", card.ticketNumber);
        waitFor("the card's problem types", () -> card.findViewById(R.id.problemLayout) != null);
        LinearLayout problems = card.findViewById(R.id.problemLayout);
        // The two children appear in the card's order, and each id is shown by its cached name.
        assertEquals(2, problems.getChildCount());
        assertEquals("Gas leak", ((TextView) problems.getChildAt(0)).getText().toString());
        assertEquals("Damaged pipe", ((TextView) problems.getChildAt(1)).getText().toString());
        // A later change to the card opens no second detail.
        FirebaseDatabase.getInstance(Global.FIREBASE_URL).getReference("demo-utility/yellowCards/5550100200_091500/status").setValue(2);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(opened).getNextStartedActivity());

        // A card not yet assigned and without customer opens too.
        FirebaseDatabase.getInstance(Global.FIREBASE_URL).getReference("demo-utility/yellowCards/5550100300_101500/assignedTo").setValue(null);
        FirebaseDatabase.getInstance(Global.FIREBASE_URL).getReference("demo-utility/yellowCards/5550100300_101500/customerInfo").setValue(null);
        // This intent carries the same pushReportId extra the notification sets, without going
        // through a notification.
        NotificationActivity unassigned = start(NotificationActivity.class, new Intent(context, NotificationActivity.class).putExtra("pushReportId", "5550100300_101500"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("5550100300_101500", nextStarted(unassigned, ViewSelectedCardActivity.class).getStringExtra("ticketNumber"));
    }
}
