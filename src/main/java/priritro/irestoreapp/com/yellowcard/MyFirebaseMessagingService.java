/*
 * Turns each incoming Firebase Cloud Messaging data message into a custom-layout notification that
 * opens NotificationActivity for the message's ticketNumber. onMessageReceived builds the channel,
 * the tap intent, the RemoteViews and the builder, then hands them to DownloadImage. DownloadImage
 * fetches the picture named by profilePicUrl off the main thread and posts the notification once
 * the fetch ends, with or without the picture. The ticketNumber and firebaseUserDataReference
 * fields are set by onMessageReceived and read later in DownloadImage.onPostExecute, so they must
 * be assigned before the task starts.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFMService";
    SharedPreferences sharedPref;
    /**
     * Holds the ticketNumber of the latest message; DownloadImage reads it after its download
     * ends.
     */
    String ticketNumber;
    FirebaseDatabase database;
    DatabaseReference firebaseUserDataReference;
    SharedPreferences.Editor editor;

    /** This Firebase hands a refreshed token here; stored as MyFirebaseInstanceIDService stores it. */
    @Override
    public void onNewToken(String token) {
        sharedPref = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // commit() writes synchronously, so the token is on disk under pushNotificationToken
        // before this method returns.
        sharedPref.edit().putString("pushNotificationToken", token).commit();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        //Displaying data in log
        Log.i("ssshhh","FCM Notification Message: ");
        Random rand = new Random();
        // A random id per message gives each message its own notification instead of replacing the
        // previous one; any int, negatives included, is a valid id.
        int notificationId =  rand.nextInt();
        sharedPref = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        database = FirebaseDatabase.getInstance(Global.FIREBASE_URL);
        firebaseUserDataReference = database.getReference(sharedPref.getString("accountKey",""));
        Log.d(TAG, "FCM Notification Message: " +
                remoteMessage.getMessageType());
        Log.d(TAG, "FCM Data Message: " + remoteMessage.toString());
        Log.d(TAG, "FCM Data Message: " + remoteMessage.getData());
        final NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            /* Create or update. */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("CHANNEL_ID", "RAM", NotificationManager.IMPORTANCE_HIGH);
                mNotifyMgr.createNotificationChannel(channel);
            }
            Intent intent = new Intent(this, NotificationActivity.class);
            Bundle bundle = new Bundle();
            // Each message must carry ticketNumber: get returns null without it, and toString then
            // throws. NotificationActivity reads this extra as pushReportId.
            bundle.putString("pushReportId", remoteMessage.getData().get("ticketNumber").toString());
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A random request code keeps each notification's PendingIntent distinct. With a
            // shared code, FLAG_UPDATE_CURRENT would rewrite the extras of earlier notifications
            // with the newest ticket.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteViews remoteViews = new RemoteViews(getPackageName(),R.layout.custom_notification_layout);
            remoteViews.setImageViewResource(R.id.image,R.mipmap.appicon);
            remoteViews.setTextViewText(R.id.text, remoteMessage.getData().get("message"));
            // setPriority only matters before Android 8.0; from then on the channel's
            // IMPORTANCE_HIGH decides.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,"CHANNEL_ID")
                    .setSmallIcon(R.mipmap.notification)
                    .setContent(remoteViews)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true);
            Uri soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
            mBuilder.setSound(soundUri);
            mBuilder.setContentIntent(pendingIntent);
            ticketNumber = remoteMessage.getData().get("ticketNumber");
            // The notification is not posted here; DownloadImage posts it after it tries to load
            // profilePicUrl.
            new DownloadImage(remoteViews, mBuilder,notificationId,mNotifyMgr).execute(remoteMessage.getData().get("profilePicUrl"));

    }


    /**
     * Carries one message's views, builder, id and manager from onMessageReceived to the main
     * thread, where the notification is finally posted.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
        private RemoteViews rv;
        int notificationId;
        NotificationManager nm;
        NotificationCompat.Builder b;

        public DownloadImage(RemoteViews remoteViews, NotificationCompat.Builder mBuilder, int id, NotificationManager mNotifyMgr) {
            rv = remoteViews;
            b = mBuilder;
            notificationId = id;
            nm = mNotifyMgr;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            Bitmap bitmap = null;
            // args[0] is profilePicUrl; a null or malformed value throws inside the try and ends
            // with a null bitmap.
            String url = args[0];
            try {
                InputStream in = new URL(url).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) { // Catch the download exception
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            // userImage is shown only when a bitmap arrived; otherwise it keeps the visibility set
            // in the layout.
            if (bmp != null) {
                rv.setViewVisibility(R.id.userImage, View.VISIBLE);
                rv.setImageViewBitmap(R.id.userImage, bmp);
                firebaseUserDataReference.child("yellowCards").child(ticketNumber).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
            // rv is the same RemoteViews the builder received through setContent, so building
            // after the changes above includes the picture.
            nm.notify(notificationId, b.build());

        }
    }


}
