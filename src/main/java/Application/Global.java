package Application;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

import java.util.ArrayList;
import java.util.HashMap;

import Pojo.Images;
import priritro.irestoreapp.com.yellowcard.BuildConfig;

/**
 * App-wide settings, helpers and the state shared between screens: the service URLs, the AWS
 * clients, the draft of the card being created, the look-up maps loaded from Firebase and the
 * notification choices.
 */
public class Global {

    /**
     * JVM system property naming a stand-in server (for example "http://127.0.0.1:8719"). When it
     * is set, every service URL below is sent there instead of to its production host.
     */
    public static final String STANDIN_PROPERTY = "yellowcard.standin";

    /**
     * Returns productionUrl with its scheme and host replaced by the stand-in server named by the
     * yellowcard.standin property, keeping the path and query. Without the property the URL is
     * returned unchanged.
     * For example "https://api.example/v1/assignees?ticketNumber=" with the property
     * "http://127.0.0.1:8719" gives "http://127.0.0.1:8719/v1/assignees?ticketNumber=".
     */
    public static String endpoint(String productionUrl) {
        String standIn = System.getProperty(STANDIN_PROPERTY);
        if (standIn == null || standIn.isEmpty()) {
            return productionUrl;
        }
        if (standIn.endsWith("/")) {
            standIn = standIn.substring(0, standIn.length() - 1);
        }
        int hostStart = productionUrl.indexOf("://") + 3;
        int pathStart = hostStart;
        while (pathStart < productionUrl.length() && "/?#".indexOf(productionUrl.charAt(pathStart)) < 0) {
            pathStart++;
        }
        return standIn + productionUrl.substring(pathStart);
    }

    // Firebase Realtime Database of this build. The version label checks it for "prod".
    public static final String FIREBASE_URL = "https://yellowcard-prod.firebaseio.com";
    // The shared UI configuration node, kept synced for offline use.
    public static final String FIREBASE_DB = "UIData";

    // Card service. The page number and then "&key=value" pairs are appended.
    public static final String filterURL = endpoint(BuildConfig.BASE_URL + "/yellowcards/filter?page=");
    // "submittedBy=<email>" and then "&key=value" pairs are appended.
    public static final String getSubmittedByMeCards = endpoint(BuildConfig.BASE_URL + "/yellowcards/submitted?");
    // The department id is appended.
    public static final String deptFilterwithId = endpoint(BuildConfig.BASE_URL + "/assignees?departmentId=");
    // The ticket number is appended.
    public static final String deptFilter = endpoint(BuildConfig.BASE_URL + "/assignees?ticketNumber=");
    // GET with "?userId=<id>&application=YC" appended; PUT as is.
    public static final String createNotificationRules = endpoint(BuildConfig.BASE_URL + "/notificationRules");

    // Put between the bucket and the account key: "https://" + bucket + S3_URL + accountKey + "/" + file.
    public static final String S3_URL = ".s3.amazonaws.com/";

    public static final String COGNITO_POOL_ID = "us-east-1:00000000-0000-0000-0000-000000000000";
    public static final Regions COGNITO_REGION = Regions.US_EAST_1;
    public static final Regions BUCKET_REGION = Regions.US_EAST_1;

    // Set by credentialsProvider.
    public static AmazonS3 s3;

    // Draft of the card being created or updated.
    public static ArrayList<Images> assets_images_array = new ArrayList<Images>();
    public static ArrayList<Images> update_images_array = new ArrayList<Images>();
    public static ArrayList<String> images_array = new ArrayList<String>();
    public static ArrayList<String> images_comment = new ArrayList<String>();
    public static Bitmap bitmapOne;
    public static Bitmap bitmapUpdate;
    public static double addAssetLatitude;
    public static double addAssetLongitude;
    public static double latitude;
    public static double longitude;
    public static Location currentLocation;
    public static String addressString = "";
    public static String currentAddressString = "";
    public static String streetNumber = "";
    public static String street = "";
    public static String city = "";
    public static String state = "";
    public static String stateAbbr = "";
    public static String country = "";
    public static String countryAbbr = "";
    public static String zipCode = "";
    public static boolean fromNewCard;
    public static boolean clickedOnEdit;
    public static boolean fromCardsMapViewClicked;

    // Row chosen in each pick list; -20 means none.
    public static int mSelectedAssignTo = -20;
    public static int mSelectedDepartment = -20;
    public static int mSelectedPriority = -20;
    public static int mSelectedSorting = -20;

    // Look-ups from the Firebase configuration, keyed by id as a String (event types by name).
    public static HashMap<String, String> problemTypeHashMap = new HashMap<String, String>();
    public static HashMap<String, String> problemTypeImageHashMap = new HashMap<String, String>();
    public static HashMap<String, String> statusHashmap = new HashMap<String, String>();
    public static HashMap<String, String> departmentHashMap = new HashMap<String, String>();
    public static HashMap<String, String> departmentHashMapReverse = new HashMap<String, String>();
    public static HashMap<String, String> priorityHashmap = new HashMap<String, String>();
    public static HashMap<String, String> eventTypeHashmap = new HashMap<String, String>();

    // The user's notification rule choices.
    public static ArrayList<String> selectedNotificationDivision = new ArrayList<String>();
    public static ArrayList<String> selectedNotificationState = new ArrayList<String>();
    public static ArrayList<String> selectedNotificationDepartment = new ArrayList<String>();
    public static ArrayList<String> selectedNotificationMedium = new ArrayList<String>();
    public static ArrayList<String> selectedNotificationActions = new ArrayList<String>();
    public static ArrayList<String> selectedNotificationActionsFromAPI = new ArrayList<String>();

    // Shown by createAndStartProgressBar, closed by stopProgressBar.
    public static ProgressDialog progress;
    // Shown by showProgressDialog, closed by dismissProgressDialog.
    private static ProgressDialog progressDialog;

    /**
     * Sets up the Cognito credentials for the identity pool and the S3 client in BUCKET_REGION.
     */
    public static void credentialsProvider(Context context) {
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                COGNITO_POOL_ID,
                COGNITO_REGION,
                clientConfiguration());
        AmazonS3Client client = new AmazonS3Client(credentialsProvider, clientConfiguration());
        client.setRegion(Region.getRegion(BUCKET_REGION));
        s3 = client;
    }

    /**
     * HTTPS as in production; when a stand-in server is set, the scheme it is reached with.
     */
    private static ClientConfiguration clientConfiguration() {
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        if (endpoint("https://s3.amazonaws.com/").startsWith("http://")) {
            clientConfiguration.setProtocol(Protocol.HTTP);
        } else {
            clientConfiguration.setProtocol(Protocol.HTTPS);
        }
        return clientConfiguration;
    }

    /**
     * True when a network connection is up.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Turns a stored timestamp into display text in the device's time zone: an ISO-8601 timestamp
     * ("2024-05-01T12:30:00.000Z") or "yyyy-MM-dd HH:mm:ss" gives "05/01/2024 08:30 AM", a bare
     * "yyyy-MM-dd" gives "05/01/2024". Text that is not a timestamp is returned as it is.
     */
    public static String formatedDate(String date) {
        if (date == null) {
            return "";
        }
        String text = date.trim();
        try {
            if (text.indexOf('T') < 0 && text.indexOf(' ') < 0) {
                DateTime day = ISODateTimeFormat.dateParser().parseDateTime(text);
                return DateTimeFormat.forPattern("MM/dd/yyyy").print(day);
            }
            DateTime dateTime = ISODateTimeFormat.dateTimeParser().parseDateTime(text.replaceFirst(" ", "T"));
            return DateTimeFormat.forPattern("MM/dd/yyyy hh:mm a").print(dateTime);
        } catch (IllegalArgumentException e) {
            return date;
        }
    }

    /**
     * Decodes a drawable scaled down by a power of two so that it is no smaller than
     * reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Largest power of two that keeps both sides at least as large as requested.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * A pole (meter) number holds letters and digits only. The length limit is checked by the
     * callers.
     */
    public static boolean isValidPoleNumber(String poleNumber) {
        return poleNumber != null && poleNumber.matches("[A-Za-z0-9]+");
    }

    /**
     * True when the comment holds something other than white space.
     */
    public static boolean isCommentEntered(String comment) {
        return comment != null && comment.trim().length() > 0;
    }

    /**
     * Resets the draft of a new card: its images, location, address and the ticked department and priority.
     */
    public static void ClearData() {
        assets_images_array.clear();
        images_array.clear();
        images_comment.clear();
        bitmapOne = null;
        addAssetLatitude = 0.0;
        addAssetLongitude = 0.0;
        latitude = 0.0;
        longitude = 0.0;
        addressString = "";
        currentAddressString = "";
        streetNumber = "";
        street = "";
        city = "";
        state = "";
        stateAbbr = "";
        country = "";
        countryAbbr = "";
        zipCode = "";
        mSelectedDepartment = -20;
        mSelectedPriority = -20;
    }

    /**
     * Shows a modal "Loading..." dialog until dismissProgressDialog.
     */
    public static void showProgressDialog(Context context) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows a modal "Please wait..." spinner in progress until stopProgressBar.
     */
    public static void createAndStartProgressBar(Context context) {
        stopProgressBar();
        progress = new ProgressDialog(context);
        progress.setMessage("Please wait...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();
    }

    public static void stopProgressBar() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }
}
