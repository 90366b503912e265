/*
 * Shows an image loaded from the file path in the "clicked" intent extra and lets the user zoom
 * it. PhotoViewAttacher handles gestures on the image view itself. Separately, a
 * ScaleGestureDetector fed from the activity's onTouchEvent rescales the view's image matrix and
 * keeps a running zoom factor in the scale field.
 */
package priritro.irestoreapp.com.yellowcard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PinchZoomActivity extends BaseActivity{
    Bitmap mBitmap;
    PhotoViewAttacher mAttacher;
    private ImageView iv;
    private Matrix matrix = new Matrix();
    private float scale = 1f;
    private ScaleGestureDetector scaleGestureDetector;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pinch_zoom);
        iv = findViewById(R.id.imageView);
        // The intent must carry "clicked": a missing extra yields null, and the File constructor
        // throws on a null path.
        File imgFile = new  File(getIntent().getStringExtra("clicked"));

        mBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

        iv.setImageBitmap(mBitmap);

        mAttacher = new PhotoViewAttacher(iv);

        mAttacher.setScaleType(ImageView.ScaleType.FIT_XY);

        scaleGestureDetector = new ScaleGestureDetector(this,new ScaleListener());


    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        scaleGestureDetector.onTouchEvent(event);
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        // when a scale gesture is detected, use it to resize the image
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // Zoom builds on itself across gestures and is clamped to 0.1–5.0. For example, at
            // scale 4.0 a pinch factor of 1.5 gives 6.0, which is cut to 5.0.
            scale *= detector.getScaleFactor();
            scale = Math.max(0.1f, Math.min(scale, 5.0f));
            matrix.setScale(scale, scale);
            iv.setImageMatrix(matrix);
            return true;
        }
    }
}
