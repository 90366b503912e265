/*
 * Runs a portrait camera screen that shows a live preview and turns either a new still capture or
 * a gallery pick into one rescaled bitmap saved as a hidden file. When the preview texture becomes
 * available, openCamera opens the first listed camera, and its onOpened callback stores the device
 * and starts a repeating preview through startCamera and getChangedPreview. Tapping the shutter
 * runs getPicture, which sets up a fresh session for a single JPEG capture; the image callback
 * scales and rotates the picture, writes it, and hands over to ShowPictureTakenActivity. A gallery
 * pick goes through onActivityResult instead, which also records the image's EXIF position. Both
 * paths leave their result in Global.bitmapOne or Global.bitmapUpdate, chosen by the
 * workupdateimage extra, and in this class's public static fields.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class AndroidCameraApi extends AppCompatActivity {
    /**
     * Maps the keys 0 to 3 onto 90, 0, 270 and 180 degrees; getPicture looks values up with the
     * sensor orientation in degrees.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    private static final String TAG = "AndroidCameraApi";
    /**
     * Width and height of the last bitmap written by either the capture path or the gallery path,
     * set right after it is compressed to file.
     */
    public static int annotate_height;
    public static int annotate_width;
    /**
     * True when the current result came from the gallery picker; onCreate and the capture path
     * both set it back to false.
     */
    public static boolean fromGallery;
    public static int imageNumber = 1;
    public static String imageName1;
    /**
     * The capture and gallery paths point imageURL1 and thumbnailURL1 at the same hidden file.
     * These fields are static, so they stay set after this activity finishes.
     */
    public static File imageURL1;
    public static double imgLat;
    public static double imgLng;
    public static boolean mImageCardCheck;
    /**
     * Set from the launching intent's extras in onCreate; when true, both paths store into
     * Global.bitmapUpdate instead of Global.bitmapOne.
     */
    public static boolean mImageWorkUpdateCheck;
    public static File thumbnailURL1;
    /**
     * Built in onCreate from the stored phoneNumber preference, an underscore and the time as
     * HHmmss; with no stored number it is just _143005 at 14:30:05.
     */
    public static String ticketNo;
    Intent GalIntent;
    protected CameraDevice cameraDevice;
    SharedPreferences.Editor editor;
    ImageView getFromGallary;
    ImageView getpicture;
    public float imageLatitude;
    public float imageLongitude;
    private String mImageCard;
    private String mImageWorkUpdate;
    private CaptureRequest.Builder previewBuilder;
    private CameraCaptureSession previewSession;
    private Size previewsize;
    SharedPreferences sharedPref;
    private TextureView textureView;
    Typeface typeFace;
    Uri uri;
    /**
     * The open camera's JPEG output sizes, refreshed on each getPicture call; the first entry sets
     * the capture resolution.
     */
    private Size[] jpegSizes = null;
    Cursor cursor = null;
    /**
     * Only availability matters here: the camera is opened once the preview texture exists,
     * because startCamera needs that texture for its output surface.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            return false;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
            AndroidCameraApi.this.openCamera();
        }
    };
    /**
     * Passed to CameraManager.openCamera. onOpened stores the device so getPicture and startCamera
     * can use it, then starts the preview at once.
     */
    private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {
        }

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            AndroidCameraApi.this.cameraDevice = cameraDevice;
            AndroidCameraApi.this.startCamera();
        }
    };

    /**
     * Orders sizes by pixel count. The products are taken as long so large sizes cannot overflow
     * int, and Long.signum reduces the difference to -1, 0 or 1; 960x720 against 640x480 gives 1,
     * since 691200 exceeds 307200.
     */
    public class CompareSizeByArea implements Comparator<Size> {
        public CompareSizeByArea() {
        }

        @Override
        public int compare(Size size, Size size2) {
            return Long.signum((((long) size.getWidth()) * ((long) size.getHeight())) - (((long) size2.getWidth()) * ((long) size2.getHeight())));
        }
    }

    static {
        ORIENTATIONS.append(0, 90);
        ORIENTATIONS.append(1, 0);
        ORIENTATIONS.append(2, 270);
        ORIENTATIONS.append(3, 180);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        Bundle extras = getIntent().getExtras();
        // Reset on every launch because the field is static and would otherwise keep true from an
        // earlier gallery pick; onActivityResult sets it again.
        fromGallery = false;
        // Without extras, both check flags keep whatever value an earlier launch left, since they
        // are static.
        if (extras != null) {
            this.mImageCard = extras.getString("cardimage");
            // True only when the extra equals cardimage, ignoring case; a missing extra gives
            // false.
            mImageCardCheck = this.mImageCard != null && this.mImageCard.equalsIgnoreCase("cardimage");
            this.mImageWorkUpdate = extras.getString("workupdateimage");
            mImageWorkUpdateCheck = this.mImageWorkUpdate != null && this.mImageWorkUpdate.equalsIgnoreCase("workupdateimage");
        }
        setContentView(R.layout.activity_android_camera_api);
        // Loaded before setActionBar, which applies the typeface to the title and the button.
        this.typeFace = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");
        setActionBar();
        this.textureView = findViewById(R.id.textureview);
        this.textureView.setSurfaceTextureListener(this.surfaceTextureListener);
        this.getpicture = findViewById(R.id.getpicture);
        this.getFromGallary = findViewById(R.id.getFromGallary);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmmss");
        this.sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        this.editor = this.sharedPref.edit();
        ticketNo = this.sharedPref.getString("phoneNumber", "") + "_" + simpleDateFormat.format(new Date());
        String[] projection = new String[]{"_id", "_data"};
        // Sorting by _id descending puts the most recently added picture in the first row; only
        // column 1, _data, the file path, is read.
        this.cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, "_id DESC");
        // An empty result keeps the gallery button's own image, and a row whose file no longer
        // exists is skipped the same way.
        if (this.cursor.moveToFirst()) {
            String lastImagePath = this.cursor.getString(1);
            if (new File(lastImagePath).exists()) {
                Log.i("testing", "last picture exists");
                Bitmap imageResized = ImagePicker.getImageResized(this, Uri.fromFile(new File(lastImagePath)));
                // The resized thumbnail is rotated by the angle ImagePicker.getRotation reports
                // for that same file before it goes on the gallery button.
                this.getFromGallary.setImageBitmap(ImagePicker.rotate(imageResized, ImagePicker.getRotation(this, Uri.fromFile(new File(lastImagePath)), false)));
            }
        }
        // onDestroy closes cursor again.
        this.cursor.close();
        this.getpicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AndroidCameraApi.this.getPicture();
            }
        });
        this.getFromGallary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AndroidCameraApi.this.GetImageFromGallery();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.cursor != null) {
            this.cursor.close();
        }
    }

    public void GetImageFromGallery() {
        // Request code 2 ties the picker's answer to the branch in onActivityResult.
        this.GalIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(Intent.createChooser(this.GalIntent, "Select Image From Gallery"), 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2 with a returned intent is handled. resultCode is not checked here;
        // it is passed on to ImagePicker.getImageFromResult.
        if (requestCode == 2 && data != null) {
            File directory = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "YellowCards");
            // mkdirs also returns false when the folder already exists, so this log appears on
            // every pick after the first while the write below still proceeds.
            if (!directory.mkdirs()) {
                Log.i("SAFFFF", "Directory not created");
            }
            String name = "Image-" + new Random().nextInt(100000);
            // With nextInt giving 4821 and count 3, the name is .Image-4821_3.png; the leading dot
            // hides the file from most file listings.
            File imageFile = new File(directory, "." + name + "_" + ShowPictureTakenActivity.count + ".png");
            // The work-update flag picks which Global bitmap receives the decoded picture, and the
            // write below reads from that same one.
            if (mImageWorkUpdateCheck) {
                Global.bitmapUpdate = ImagePicker.getImageFromResult(this, resultCode, data);
            } else {
                Global.bitmapOne = ImagePicker.getImageFromResult(this, resultCode, data);
            }
            // The picked URI is kept so its EXIF data can be read after the copy is written.
            this.uri = data.getData();
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                if (mImageWorkUpdateCheck) {
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    Global.bitmapUpdate.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    annotate_width = Global.bitmapUpdate.getWidth();
                    annotate_height = Global.bitmapUpdate.getHeight();
                } else {
                    Global.bitmapOne.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    annotate_width = Global.bitmapOne.getWidth();
                    annotate_height = Global.bitmapOne.getHeight();
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                // Read the GPS position stored in the picked image's EXIF data
                try (InputStream inputStream = getContentResolver().openInputStream(this.uri)) {
                    ExifInterface exifInterface = new ExifInterface(inputStream);
                    float[] latLong = new float[2];
                    // getLatLong fills the array with latitude, then longitude, and returns false
                    // when the image has no GPS tags. Both values are then zeroed so an earlier
                    // pick's position does not carry over.
                    if (exifInterface.getLatLong(latLong)) {
                        this.imageLatitude = latLong[0];
                        this.imageLongitude = latLong[1];
                        imgLat = this.imageLatitude;
                        imgLng = this.imageLongitude;
                    } else {
                        this.imageLatitude = 0.0f;
                        this.imageLongitude = 0.0f;
                        imgLat = 0.0d;
                        imgLng = 0.0d;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            imageURL1 = imageFile;
            thumbnailURL1 = imageFile;
            imageName1 = imageFile.getName();
            Intent intent = new Intent();
            intent.setClass(this, ShowPictureTakenActivity.class);
            // Set just before the hand-over, so the next screen sees true for this result.
            fromGallery = true;
            startActivity(intent);
            // finish() removes the camera screen from the back stack, so going back from the next
            // screen skips it.
            finish();
        }
    }

    public void setActionBar() {
        ActionBar supportActionBar = getSupportActionBar();
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        View customView = ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.custom_titlebar, null);
        TextView textView = customView.findViewById(R.id.title);
        textView.setText("Take a photo");
        textView.setTypeface(this.typeFace);
        Button button = customView.findViewById(R.id.nextBtn);
        button.setTypeface(this.typeFace);
        button.setText("Next");
        // The Next button is created hidden; its handler runs only if something makes it visible.
        button.setVisibility(View.INVISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves on to ReviewPhotosActivity only when Global.assets_images_array holds at
                // least one entry; otherwise it shows a toast.
                if (Global.assets_images_array.size() != 0) {
                    Intent intent = new Intent();
                    intent.setClass(AndroidCameraApi.this, ReviewPhotosActivity.class);
                    AndroidCameraApi.this.startActivity(intent);
                    AndroidCameraApi.this.finish();
                } else {
                    Toast.makeText(AndroidCameraApi.this, "Please take at least one picture", Toast.LENGTH_LONG).show();
                }
            }
        });
        supportActionBar.setDisplayHomeAsUpEnabled(false);
        supportActionBar.setDisplayShowHomeEnabled(false);
        supportActionBar.setDisplayShowCustomEnabled(true);
        supportActionBar.setDisplayShowTitleEnabled(false);
        // The inflated title bar replaces the default title, which is hidden along with the home
        // and up controls.
        supportActionBar.setCustomView(customView);
    }

    void getPicture() {
        // With no open camera, as after onPause, a tap does nothing.
        if (this.cameraDevice == null) {
            return;
        }
        CameraManager cameraManager = (CameraManager) getSystemService("camera");
        try {
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(this.cameraDevice.getId());
            if (cameraCharacteristics != null) {
                // Asks for the JPEG sizes the sensor supports; if none are returned, the 640x480
                // default below is used.
                this.jpegSizes = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG);
            }
            int width = 640;
            int height = 480;
            if (this.jpegSizes != null && this.jpegSizes.length > 0) {
                // The first listed size is taken without sorting, so the capture resolution
                // follows the device's list order.
                width = this.jpegSizes[0].getWidth();
                height = this.jpegSizes[0].getHeight();
            }
            // One buffer is enough for a single capture; it is freed when the listener's finally
            // block closes the image.
            ImageReader imageReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 1);
            List<Surface> outputSurfaces = new ArrayList<>(2);
            outputSurfaces.add(imageReader.getSurface());
            // Creating this session replaces the running preview session. The preview surface is
            // listed as an output, but only the reader is a target of the still request.
            outputSurfaces.add(new Surface(this.textureView.getSurfaceTexture()));
            final CaptureRequest.Builder captureBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            // Sensor orientation in degrees: 0, 90, 180 or 270.
            final int rotation = cameraManager.getCameraCharacteristics("" + this.cameraDevice.getId()).get(CameraCharacteristics.SENSOR_ORIENTATION).intValue();
            // SparseIntArray.get returns 0 for a missing key, so sensor orientation 0 gives JPEG
            // orientation 90, and 90, 180 or 270 give 0.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS.get(rotation));
            ImageReader.OnImageAvailableListener readerListener = new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = null;
                    try {
                        image = reader.acquireLatestImage();
                        // A JPEG image has one plane holding the compressed bytes, so plane 0
                        // holds the whole file.
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        int capacity = buffer.capacity();
                        byte[] bytes = new byte[capacity];
                        buffer.get(bytes);
                        File directory = new File(AndroidCameraApi.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "YellowCards");
                        if (!directory.mkdirs()) {
                            Log.i("SAFFFF", "Directory not created");
                        }
                        String name = "Image-" + new Random().nextInt(100000);
                        // Same naming scheme as the gallery path: a leading dot, a random number
                        // from 0 to 99999 and ShowPictureTakenActivity.count.
                        File imageFile = new File(directory, "." + name + "_" + ShowPictureTakenActivity.count + ".png");
                        new File(directory, name + "_" + ShowPictureTakenActivity.count + "_thumbnail.png");
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPurgeable = true;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, capacity);
                        Bitmap squareBitmap = Bitmap.createScaledBitmap(bitmap, 1200, 1200, true);
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        squareBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        bitmap.recycle();
                        squareBitmap.recycle();
                        // The JPEG bytes are decoded again to get the full-size bitmap that is
                        // scaled below.
                        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(bytes, 0, capacity);
                        int bitmapWidth = decodedBitmap.getWidth();
                        int bitmapHeight = decodedBitmap.getHeight();
                        // Scale so that the longer side is 1200 pixels, keeping the aspect ratio
                        int targetWidth = 1200;
                        int targetHeight;
                        // For 3024 wide by 4032 high, the width becomes (int)(1200 * 0.75) = 900,
                        // giving 900x1200. 4032x3024 gives 1200x900, and a square gives 1200x1200.
                        if (bitmapHeight > bitmapWidth) {
                            targetWidth = (int) (1200 * ((float) bitmapWidth / bitmapHeight));
                            targetHeight = 1200;
                        } else if (bitmapWidth > bitmapHeight) {
                            targetHeight = (int) (1200 * ((float) bitmapHeight / bitmapWidth));
                        } else if (bitmapHeight == bitmapWidth) {
                            targetHeight = 1200;
                        } else {
                            targetHeight = -1;
                            targetWidth = -1;
                        }
                        // With filter false, the scaling skips bilinear filtering.
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(decodedBitmap, targetWidth, targetHeight, false);
                        int scaledWidth = scaledBitmap.getWidth();
                        int scaledHeight = scaledBitmap.getHeight();
                        Matrix matrix = new Matrix();
                        // Rotates by the sensor orientation in degrees; 90 turns a 1200x900 bitmap
                        // into 900x1200.
                        matrix.postRotate(rotation);
                        // The work-update flag chooses which Global bitmap gets the rotated
                        // result, and the file write below reads from the same one.
                        if (AndroidCameraApi.mImageWorkUpdateCheck) {
                            Global.bitmapUpdate = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledWidth, scaledHeight, matrix, false);
                        } else {
                            Global.bitmapOne = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledWidth, scaledHeight, matrix, false);
                        }
                        AndroidCameraApi.imageURL1 = imageFile;
                        AndroidCameraApi.thumbnailURL1 = imageFile;
                        AndroidCameraApi.imageName1 = imageFile.getName();
                        // The path is registered in MediaStore through the _data column before the
                        // file is written below. The media store of Android 10 and later refuses
                        // _data from an app that targets it; the photo then goes on unlisted.
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("datetaken", Long.valueOf(System.currentTimeMillis()));
                        contentValues.put("mime_type", "image/jpeg");
                        contentValues.put("_data", AndroidCameraApi.thumbnailURL1.getPath());
                        try {
                            AndroidCameraApi.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        } catch (IllegalArgumentException e) {
                            Log.i(TAG, e.toString());
                        }
                        // The file is written from the rotated bitmap, not from the JPEG bytes, so
                        // its pixel size is what annotate_width and annotate_height record.
                        File outputFile = new File(AndroidCameraApi.thumbnailURL1.getPath());
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                            if (AndroidCameraApi.mImageWorkUpdateCheck) {
                                Global.bitmapUpdate.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                AndroidCameraApi.annotate_width = Global.bitmapUpdate.getWidth();
                                AndroidCameraApi.annotate_height = Global.bitmapUpdate.getHeight();
                            } else {
                                Global.bitmapOne.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                AndroidCameraApi.annotate_width = Global.bitmapOne.getWidth();
                                AndroidCameraApi.annotate_height = Global.bitmapOne.getHeight();
                            }
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        } catch (Exception unused) {
                        }
                        Intent intent = new Intent();
                        intent.setClass(AndroidCameraApi.this, ShowPictureTakenActivity.class);
                        // Marks this result as a camera capture before the next screen starts.
                        AndroidCameraApi.fromGallery = false;
                        AndroidCameraApi.this.startActivity(intent);
                        AndroidCameraApi.this.finish();
                    } catch (Exception unused) {
                    } finally {
                        // Closing the image frees the reader's single slot, whether or not
                        // processing succeeded.
                        if (image != null) {
                            image.close();
                        }
                    }
                }
            };
            // A dedicated thread runs both the image listener and the capture callbacks, which
            // keeps JPEG decoding and file writing off the main thread.
            HandlerThread handlerThread = new HandlerThread("takepicture");
            handlerThread.start();
            final Handler handler = new Handler(handlerThread.getLooper());
            imageReader.setOnImageAvailableListener(readerListener, handler);
            final CameraCaptureSession.CaptureCallback captureListener = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                    super.onCaptureStarted(session, request, timestamp, frameNumber);
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    // Rebuilds the preview after the still frame, because the capture session
                    // replaced the preview session.
                    AndroidCameraApi.this.startCamera();
                }
            };
            // The still request is sent only once the new session is configured; if configuration
            // fails, no capture is sent.
            this.cameraDevice.createCaptureSession(outputSurfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        session.capture(captureBuilder.build(), captureListener, handler);
                    } catch (Exception unused) {
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, handler);
        } catch (Exception unused) {
        }
    }

    public void openCamera() {
        CameraManager cameraManager = (CameraManager) getSystemService("camera");
        try {
            // Always uses the first camera id the system lists.
            String cameraId = cameraManager.getCameraIdList()[0];
            // The preview size is chosen before the permission check, so it is set even when the
            // camera is not opened.
            this.previewsize = choosePreviewSize(cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class));
            // Without camera permission it returns without opening the camera, and the texture
            // stays empty.
            if (ActivityCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // With a null handler, the state callbacks run on the calling thread's looper, here
            // the main thread.
            cameraManager.openCamera(cameraId, this.stateCallback, null);
        } catch (Exception unused) {
        }
    }

    protected Size choosePreviewSize(Size[] sizeArr) {
        List arrayList = new ArrayList();
        for (Size size : sizeArr) {
            // Keeps exact 4:3 sizes no wider than 1080, using integer math: 960x720 passes since
            // 720*4/3 is 960, while 1440x1080 is dropped for its width.
            if (size.getWidth() == (size.getHeight() * 4) / 3 && size.getWidth() <= 1080) {
                arrayList.add(size);
            }
        }
        if (arrayList.size() > 0) {
            return (Size) Collections.max(arrayList, new CompareSizeByArea());
        }
        // With no 4:3 candidate, it falls back to the last entry in the camera's list. An empty
        // array throws here, and openCamera's catch absorbs it.
        return sizeArr[sizeArr.length - 1];
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.cameraDevice != null) {
            // Releasing the device frees the camera; setting the field to null makes getPicture,
            // startCamera and getChangedPreview do nothing until the camera reopens.
            this.cameraDevice.close();
            this.cameraDevice = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera closed by onPause opens again once the preview's texture is there.
        if (this.textureView.isAvailable()) {
            openCamera();
        }
    }

    void startCamera() {
        // The preview needs an open device, a ready texture and a chosen size; if any is missing,
        // the call returns quietly and waits for the next trigger.
        if (this.cameraDevice != null && this.textureView.isAvailable() && this.previewsize != null) {
            SurfaceTexture surfaceTexture = this.textureView.getSurfaceTexture();
            if (surfaceTexture != null) {
                // Sizes the texture's buffers to the chosen preview size so the frames the camera
                // sends match it.
                surfaceTexture.setDefaultBufferSize(this.previewsize.getWidth(), this.previewsize.getHeight());
                Surface surface = new Surface(surfaceTexture);
                try {
                    this.previewBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                } catch (Exception unused) {
                }
                this.previewBuilder.addTarget(surface);
                try {
                    // The session has only the preview surface as output, so a still capture needs
                    // the separate session that getPicture builds.
                    this.cameraDevice.createCaptureSession(Arrays.asList(new Surface[]{surface}), new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            AndroidCameraApi.this.previewSession = cameraCaptureSession;
                            // The repeating request can only be set once the session exists, so it
                            // starts from this callback.
                            AndroidCameraApi.this.getChangedPreview();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                        }
                    }, null);
                } catch (Exception unused2) {
                }
            }
        }
    }

    void getChangedPreview() {
        if (this.cameraDevice != null) {
            // Auto mode lets the camera handle exposure, focus and white balance for the preview
            // frames.
            this.previewBuilder.set(CaptureRequest.CONTROL_MODE, Integer.valueOf(CameraMetadata.CONTROL_MODE_AUTO));
            HandlerThread handlerThread = new HandlerThread("changed Preview");
            handlerThread.start();
            try {
                // The repeating request keeps sending frames to the texture until the session is
                // replaced or the device is closed.
                this.previewSession.setRepeatingRequest(this.previewBuilder.build(), null, new Handler(handlerThread.getLooper()));
            } catch (Exception unused) {
            }
        }
    }

    private static File getOutputMediaFile() {
        // Points at a ..YellowCards folder directly under the external storage root, creating it
        // when it is missing.
        File file = new File(Environment.getExternalStorageDirectory(), "..YellowCards");
        if (!file.exists() && !file.mkdirs()) {
            Log.d("MyCameraApp", "failed to create directory");
            // Returns null when the folder neither exists nor can be made, so a caller must check
            // for null.
            return null;
        }
        String name = "Image-" + new Random().nextInt(100000);
        // The name uses the same random range of 0 to 99999, with no leading dot and no count.
        File imageFile = new File(file, name + ".png");
        new File(file, name + "_thumbnail.png");
        return imageFile;
    }
}
