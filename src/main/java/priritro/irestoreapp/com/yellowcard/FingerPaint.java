package priritro.irestoreapp.com.yellowcard;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Lets the user draw on a photo with a finger and saves the drawing into the photo's file. The
 * photo is the file at extra "bitmapshow" (a photo just kept in ShowPictureTakenActivity) or at
 * extra "bitmap" with its "position" (a photo annotated from ReviewPhotosActivity, which waits for
 * result code 200). Done saves; a caller waiting for a result then gets 200, a new photo of a new
 * card goes on to ViewAllImagesActivity, and a work-update photo goes back to its screen.
 */
public class FingerPaint extends Activity {

    /**
     * Set when a new photo has been saved here, so an images screen that resumes shows it.
     */
    public static boolean added;

    String imagePath;
    Bitmap bitmap;
    DrawingView drawingView;
    Typeface typeFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_paint);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        typeFace = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");

        if (getIntent().getStringExtra("bitmapshow") != null) {
            imagePath = getIntent().getStringExtra("bitmapshow");
        } else {
            imagePath = getIntent().getStringExtra("bitmap");
        }
        // Drawn into a mutable copy that is written back to the same file on Done.
        bitmap = BitmapFactory.decodeFile(imagePath).copy(Bitmap.Config.ARGB_8888, true);

        drawingView = new DrawingView(this);
        FrameLayout paintLayout = findViewById(R.id.paintLayout);
        paintLayout.addView(drawingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setActionBar();
    }

    public void setActionBar() {
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View mCustomView = mInflater.inflate(R.layout.custom_titlebar, null);
        ActionBar actionBar = getActionBar();
        TextView mTitleTextView = mCustomView.findViewById(R.id.title);
        mTitleTextView.setText("Annotate");
        mTitleTextView.setTypeface(typeFace);
        Button doneBtn = mCustomView.findViewById(R.id.nextBtn);
        doneBtn.setText("Done");
        doneBtn.setTypeface(typeFace);
        doneBtn.setVisibility(View.VISIBLE);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDrawing();
            }
        });
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(mCustomView);
    }

    /**
     * Writes the drawing over the photo's file as PNG (the format the photos are kept in), then
     * goes on as the flow that opened this screen needs.
     */
    public void saveDrawing() {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(imagePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (getCallingActivity() != null) {
            // Started for a result (annotate in ReviewPhotosActivity): 200 makes it reload.
            setResult(200);
        } else if (getIntent().getStringExtra("bitmapshow") != null) {
            added = true;
            // A photo for a new card went to Global.assets_images_array; the new card continues
            // on the images screen, where more photos can be added. A work-update photo goes
            // back to the screen below, which counts it on resume.
            if (!AndroidCameraApi.mImageWorkUpdateCheck) {
                Intent intent = new Intent();
                intent.setClass(FingerPaint.this, ViewAllImagesActivity.class);
                intent.putExtra("isEditActive", true);
                startActivity(intent);
            }
        }
        finish();
    }

    /**
     * Shows the photo fitted into the view and draws finger strokes into it. Touch points are
     * mapped back to photo pixels, so the strokes land in the photo at its own size.
     */
    class DrawingView extends View {
        Bitmap photo;
        Canvas photoCanvas;
        Path path = new Path();
        Paint paint = new Paint();
        Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);
        Matrix toView = new Matrix();
        Matrix toPhoto = new Matrix();
        float lastX, lastY;

        DrawingView(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            photo = bitmap;
            photoCanvas = new Canvas(photo);
            // The stroke is about 1/100 of the photo's longer side, so it looks alike on any size.
            paint.setStrokeWidth(Math.max(photo.getWidth(), photo.getHeight()) / 100f);
        }

        void fitPhoto() {
            toView.setRectToRect(new RectF(0, 0, photo.getWidth(), photo.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            toView.invert(toPhoto);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            fitPhoto();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(photo, toView, bitmapPaint);
            // The stroke in progress is drawn over the view until the finger lifts.
            canvas.save();
            canvas.concat(toView);
            canvas.drawPath(path, paint);
            canvas.restore();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float[] point = {event.getX(), event.getY()};
            toPhoto.mapPoints(point);
            float x = point[0];
            float y = point[1];
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.reset();
                    path.moveTo(x, y);
                    lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(x, y);
                    // The finished stroke goes into the photo itself.
                    photoCanvas.drawPath(path, paint);
                    path.reset();
                    break;
                default:
                    return false;
            }
            invalidate();
            return true;
        }
    }
}
