package priritro.irestoreapp.com.yellowcard;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds the "gallery or camera" chooser and turns its result into an upright bitmap that is
 * scaled down to a sensible size.
 */
public class ImagePicker {

    private static final String TAG = "ImagePicker";
    // A decoded picture narrower than this is decoded again with less subsampling.
    private static final int DEFAULT_MIN_WIDTH_QUALITY = 400;
    private static final String TEMP_IMAGE_NAME = "tempImage";

    /**
     * A chooser offering the gallery picker and the camera. The camera writes its picture to a
     * temporary file that getImageFromResult reads back.
     */
    public static Intent getPickImageIntent(Context context) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra("return-data", true);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(context)));

        Intent chooserIntent = Intent.createChooser(pickIntent, "Select source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePhotoIntent});
        return chooserIntent;
    }

    /**
     * The picked or taken picture, resized and turned upright, or null when the user cancelled or
     * the picture could not be read. A result without a data Uri is the camera's, whose picture is
     * in the temporary file.
     */
    public static Bitmap getImageFromResult(Context context, int resultCode, Intent imageReturnedIntent) {
        Bitmap bm = null;
        File imageFile = getTempFile(context);
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedImage;
            boolean isCamera = (imageReturnedIntent == null
                    || imageReturnedIntent.getData() == null
                    || imageReturnedIntent.getData().equals(Uri.fromFile(imageFile)));
            if (isCamera) {
                selectedImage = Uri.fromFile(imageFile);
            } else {
                selectedImage = imageReturnedIntent.getData();
            }
            Log.d(TAG, "selectedImage: " + selectedImage);

            bm = getImageResized(context, selectedImage);
            int rotation = getRotation(context, selectedImage, isCamera);
            bm = rotate(bm, rotation);
        }
        return bm;
    }

    private static File getTempFile(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return new File(dir, TEMP_IMAGE_NAME);
    }

    private static Bitmap decodeBitmap(Context context, Uri theUri, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;

        try (InputStream inputStream = context.getContentResolver().openInputStream(theUri)) {
            if (inputStream == null) {
                return null;
            }
            return BitmapFactory.decodeStream(inputStream, null, options);
        } catch (IOException e) {
            Log.i(TAG, e.toString());
            return null;
        }
    }

    /**
     * Decodes the picture with the strongest subsampling (1/5, 1/3, 1/2, then full size) that
     * still leaves it at least DEFAULT_MIN_WIDTH_QUALITY pixels wide. Null when it can't be read.
     */
    public static Bitmap getImageResized(Context context, Uri selectedImage) {
        Bitmap bm;
        int[] sampleSizes = new int[]{5, 3, 2, 1};
        int i = 0;
        do {
            bm = decodeBitmap(context, selectedImage, sampleSizes[i]);
            Log.d(TAG, "resizer: new bitmap width = " + (bm == null ? 0 : bm.getWidth()));
            i++;
        } while (bm != null && bm.getWidth() < DEFAULT_MIN_WIDTH_QUALITY && i < sampleSizes.length);
        return bm;
    }

    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) that turns the picture upright. For a
     * gallery picture the media store's orientation is used when it has one; otherwise, and for
     * the camera's picture, the EXIF orientation of the file.
     */
    public static int getRotation(Context context, Uri imageUri, boolean isCamera) {
        int rotation;
        if (!isCamera && ContentResolver.SCHEME_CONTENT.equals(imageUri.getScheme())) {
            rotation = getRotationFromGallery(context, imageUri);
            if (rotation != 0) {
                return rotation;
            }
        }
        rotation = getRotationFromExif(context, imageUri);
        Log.d(TAG, "Image rotation: " + rotation);
        return rotation;
    }

    private static int getRotationFromExif(Context context, Uri imageUri) {
        int rotate = 0;
        try (InputStream inputStream = context.getContentResolver().openInputStream(imageUri)) {
            if (inputStream == null) {
                return 0;
            }
            ExifInterface exif = new ExifInterface(inputStream);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                default:
                    rotate = 0;
                    break;
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
        return rotate;
    }

    private static int getRotationFromGallery(Context context, Uri imageUri) {
        int result = 0;
        String[] columns = {MediaStore.Images.Media.ORIENTATION};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(imageUri, columns, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int orientationColumnIndex = cursor.getColumnIndex(columns[0]);
                if (orientationColumnIndex >= 0) {
                    result = cursor.getInt(orientationColumnIndex);
                }
            }
        } catch (Exception e) {
            // The provider may not know the column; the EXIF data is used then.
            Log.i(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /** The bitmap turned clockwise by the given degrees; the same bitmap when rotation is 0. */
    public static Bitmap rotate(Bitmap bm, int rotation) {
        if (rotation != 0 && bm != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        }
        return bm;
    }
}
