package priritro.irestoreapp.com.yellowcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Application.Global;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import androidx.exifinterface.media.ExifInterface;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import stubs.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server with its data file, and drives the app's screens from their real starts. */
@RunWith(AppTestBase.DeviceStartRunner.class)
public abstract class AppTestBase {
    /** Installs the manifest's content providers before Application.onCreate, as a device does. */
    public static class DeviceStartRunner extends RobolectricTestRunner {
        public DeviceStartRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
            environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }

        /** One stand-in server for the run, whichever sandbox (graphics mode, shadows) a test runs in. */
        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("stubs.").build();
        }
    }

    protected Context context;
    protected SharedPreferences prefs;

    @Before
    public void startStandIns() {
        StandInServer.start();
        StandInServer.reset();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The user has granted what PermissionsActivity asks for, so no permission screen comes between the app's.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // What one card's screens leave in the shared state, a new process starts without.
        Global.clickedOnEdit = false;
        ListViewFragment.myCardsclicked = false;
        ListViewFragment.submittedByMe = false;
        ListViewFragment.assigntoVisible = false;
        ListViewFragment.sortBtnClicked = false;
        SortActivity.fromSort = false;
        SortActivity.resetClicked = false;
        SortActivity.selectedSorting = null;
        FilterActivity.fromFilter = false;
        FilterActivity.filterMap.clear();
        FilterActivity.filterMapToShow.clear();
        Global.fromCardsMapViewClicked = false;
        UpdateCardActivity.updateImage = false;
        AndroidCameraApi.mImageCardCheck = false;
        AndroidCameraApi.mImageWorkUpdateCheck = false;
        Global.ClearData();
        Global.update_images_array.clear();
        Global.bitmapUpdate = null;
    }

    @After
    public void dropFirebaseListeners() {
        // The next test's application starts Firebase anew, as a new process would.
        FirebaseDatabase.resetForTests();
        FirebaseInstanceId.clearInstancesForTest();
        FirebaseApp.clearInstancesForTest();
    }

    /** The device's GPS reports the place. */
    protected void placeTheDevice(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);
    }

    /** The colour at the middle of the picture an image view shows; 0 while it shows none. */
    protected static int centre(View image) {
        Drawable drawable = ((ImageView) image).getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Runs the main looper until the condition holds, as the HTTP and Firebase answers arrive; the device's clock
     * moves on meanwhile, as the delays of background threads (Picasso's batches) need.
     */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that the given one started, checked to be of the given class. */
    protected Intent nextStarted(Activity from, Class<? extends Activity> expected) {
        waitFor(expected.getSimpleName() + " started", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals("started " + intent, expected.getName(),
                intent.getComponent() == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** The sign-in screen, reached from the launcher as a user reaches it. */
    protected Main3Activity openSignIn() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return start(Main3Activity.class, nextStarted(splash, Main3Activity.class));
    }

    protected void enterAndSignIn(Main3Activity screen, String phone, String password) {
        ((EditText) screen.findViewById(R.id.phoneNumberText)).setText(phone);
        ((EditText) screen.findViewById(R.id.passwordText)).setText(password);
        screen.findViewById(R.id.signInBtn).performClick();
    }

    /** Signs in from the launcher as a user of stubs/data.json and opens the dashboard that the sign-in starts. */
    protected DashboardScreen signInToDashboard(String phone, String password) {
        Main3Activity screen = openSignIn();
        enterAndSignIn(screen, phone, password);
        return start(DashboardScreen.class, nextStarted(screen, DashboardScreen.class));
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Starts the screen that tapping the view starts. */
    protected <T extends Activity> T openFrom(Activity from, View view, Class<T> screen) {
        view.performClick();
        return start(screen, nextStarted(from, screen));
    }

    /**
     * From a screen's button that opens the camera screen: a photo picked from the gallery (taken where the EXIF
     * location says, or without one when latitude is NaN), kept with a comment and annotated.
     */
    protected void pickPhoto(Activity screen, View cameraButton, double latitude, double longitude) throws Exception {
        File photo = new File(context.getCacheDir(), "picked.jpg");
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        if (!Double.isNaN(latitude)) {
            ExifInterface exif = new ExifInterface(photo.getPath());
            exif.setLatLong(latitude, longitude);
            exif.saveAttributes();
        }
        // The device's gallery holds no photos yet.
        RoboCursor gallery = new RoboCursor();
        gallery.setColumnNames(Arrays.asList("_id", "_data"));
        gallery.setResults(new Object[0][]);
        shadowOf(context.getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery);

        AndroidCameraApi camera = openFrom(screen, cameraButton, AndroidCameraApi.class);
        camera.findViewById(R.id.getFromGallary).performClick();
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShowPictureTakenActivity taken = start(ShowPictureTakenActivity.class, nextStarted(camera, ShowPictureTakenActivity.class));
        ((EditText) taken.findViewById(R.id.comments)).setText("New curb box");
        taken.buttonOnClick(taken.findViewById(R.id.keepPhoto));
        FingerPaint paint = start(FingerPaint.class, nextStarted(taken, FingerPaint.class));
        paint.getActionBar().getCustomView().findViewById(R.id.nextBtn).performClick();
        assertTrue(paint.isFinishing());
    }

    /** The value at a path of the stand-in's Firebase tree, read through the app's Firebase classes. */
    protected Object read(String path) {
        AtomicReference<DataSnapshot> snapshot = new AtomicReference<>();
        FirebaseDatabase.getInstance(Global.FIREBASE_URL).getReference(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                snapshot.compareAndSet(null, dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        waitFor(path, () -> snapshot.get() != null);
        return snapshot.get().getValue();
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> readMap(String path) {
        return (Map<String, Object>) read(path);
    }
}
