/*
 * Shows a picture in a TouchImageView, with the timestamp and comments passed in the intent placed
 * above and below it. onCreate reads the url extra. A value containing http is downloaded on a
 * background task, and onPostExecute rotates and lays out the result. Any other value is read as a
 * local file path and laid out at once. Both paths apply the same rule, turning wide pictures over
 * 2000 pixels by 90 degrees, before addNewImageViewToLayout appends the views to the ll layout. An
 * S3 client is also set up from Cognito credentials when the activity starts.
 */
package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MultipleImagesActivity extends Activity {
    AmazonS3 s3;
    Typeface typeFace;
    TouchImageView touchImageView;
    ProgressBar progressBar_cyclic;
    private Context mContext;
    private Activity mActivity;
    private LinearLayout mLLayout;
    private LinearLayout mCLayout;
    private Button mButtonDo;
    // AsyncTask to Download file
    private AsyncTask mMyTask;
    private ProgressDialog mProgressDialog;
    String ticketNumber;
    String url;

    public MultipleImagesActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_images);
        // Lock the screen orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        mContext = getApplicationContext();
        mActivity=this;
        typeFace = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");
        // ticketNumber stays null when the extra is missing; unlike the url extra it is optional
        // here.
        if (getIntent().getStringExtra("ticketNumber")!=null)
            ticketNumber = getIntent().getStringExtra("ticketNumber").trim();
        // Runs before any view work, so s3 is set once onCreate returns; credentialsProvider hands
        // its provider straight to setAmazonS3Client.
        credentialsProvider();
        mCLayout= findViewById(R.id.coordinator_layout);
        mLLayout= findViewById(R.id.ll);
        progressBar_cyclic= findViewById(R.id.progressBar_cyclic);
        setActionBar();
        // The url extra is required, because contains is called on it below. The local URL
        // variable on the next line shadows this field, so this.url refers to the raw string.
        url=getIntent().getStringExtra("url");

        // stringToURL yields null for a string that is not a valid URL; DownloadTask then skips it
        // and returns an empty list.
        URL url=stringToURL(getIntent().getStringExtra("url"));
        // The test is contains, not a prefix check: any value with http anywhere in it is
        // downloaded, and everything else is treated as a file path.
        if(this.url.contains("http")) {
            if (Global.isNetworkAvailable(this)) {
                progressBar_cyclic.setVisibility(View.VISIBLE);
                mMyTask = new DownloadTask().execute(url);
            } else {
                // Without a network only the message appears; the task is not started and no
                // picture is added.
                Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            }
        }else{

            File imgFile = new  File(this.url);
            // A missing file leaves the layout empty with no message.
            if(imgFile.exists()){

                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                // A file that is not an image adds nothing either.
                if (myBitmap == null) return;
                Bitmap bmRotated;
                Matrix mat = new Matrix();
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int pheight = dm.heightPixels;
                int pwidth = dm.widthPixels;
                    // Only landscape pictures wider than 2000 pixels are turned: 3000 by 2000 is
                    // rotated to 2000 by 3000, while 1800 by 1000 or 2500 by 3000 stay as they
                    // are.
                    if(myBitmap.getWidth() > myBitmap.getHeight() && myBitmap.getWidth()>2000) {
                        mat.postRotate(90);
                    }else{
                        mat.postRotate(0);
                    }
                // createBitmap applies the matrix over the full width and height of the source.
                bmRotated = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(),
                        mat, false);
                addNewImageViewToLayout(bmRotated);
            }

        }


    }

    /**
     * Replaces the action bar content with the custom_titlebar view, titled with the userAddress
     * extra; its button is labelled Submit but hidden, and its click handler only finishes the
     * activity.
     */
    public void setActionBar()
    {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.custom_titlebar, null);
        ActionBar actionBar = getActionBar();
        TextView tv= v.findViewById(R.id.title);
        tv.setText(getIntent().getStringExtra("userAddress"));
        tv.setTextSize(16);
        tv.setTypeface(typeFace);
        Button btn= v.findViewById(R.id.nextBtn);
        btn.setText("Submit");
        btn.setTypeface(typeFace);
        btn.setVisibility(View.INVISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(v);
    }
    /*
     *Create Cognito credential provider
     */
    public void credentialsProvider(){

        // Initialize the Amazon Cognito credentials provider
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                this,
                Global.COGNITO_POOL_ID, // Identity Pool ID
                Global.COGNITO_REGION // Region
        );
        setAmazonS3Client(credentialsProvider);
    }


    /*
     *Create a AmazonS3Client constructor and pass the credentialsProvider.
     */
    public void setAmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider){

        // Create an S3 client
        ClientConfiguration clientConfiguration=new ClientConfiguration();
        // Requests are retried up to 3 times, connecting and reading each time out after 5000 ms,
        // and go over HTTPS.
        clientConfiguration.setMaxErrorRetry(3);
        clientConfiguration.setConnectionTimeout(5000);
        clientConfiguration.setSocketTimeout(5000);
        clientConfiguration.setProtocol(Protocol.HTTPS);
        s3 = new AmazonS3Client(credentialsProvider,clientConfiguration);
        s3.setRegion(Region.getRegion(Global.BUCKET_REGION));
    }

    /**
     * Returns null instead of throwing when the string is not a well-formed URL.
     */
    protected URL stringToURL(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /*
     *Asynchronously download image and add it View
     */
    private class DownloadTask extends AsyncTask<URL, Integer, List<Bitmap>> {
        @Override
        protected List<Bitmap> doInBackground(URL... urls) {
            // Each URL is fetched and decoded in turn; the list holds only the pictures that
            // decoded, in URL order, so it can be shorter than the number of URLs.
            List<Bitmap> resultList = new ArrayList<>();
            HttpURLConnection connection = null;
            // count sets the progress scale: after URL i the published value is (i+1)*100/count,
            // so with the single URL passed from onCreate it goes straight to 100.
            int count = urls.length;

            for (int i = 0; i < count; i++) {
                URL url = urls[i];
                try {
                    // Missing and empty URLs are skipped without a download.
                    if (url == null || url.toString().isEmpty()) {
                        continue;
                    }
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
                    // Content that is not an image is skipped.
                    if (bitmap != null) resultList.add(bitmap);
                    // Escape early if cancel() is called
                    publishProgress((int) (((i + 1) / (float) count) * 100));
                    // Cancelling stops the loop after the current URL; onCancelled then runs
                    // instead of onPostExecute and closes the activity.
                    if (isCancelled()) break;
                } catch (IOException e) {
                    // A failed URL is logged and the loop moves on to the next one, so one bad
                    // download does not lose the others.
                    e.printStackTrace();
                } finally {
                    // The connection, if one was opened, is closed after every URL, whether it
                    // succeeded or threw.
                    if (connection != null) connection.disconnect();
                }
            }

            return resultList;
        }

        @Override
        protected void onCancelled() {
            MultipleImagesActivity.this.finish();

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(List<Bitmap> bitmaps) {

            // Runs on the main thread once the download ends; the progress bar is hidden even when
            // the list is empty.
            progressBar_cyclic.setVisibility(View.GONE);

            // Clearing first means only the downloaded pictures remain, each with its own
            // timestamp, info icon and comments views.
            mLLayout.removeAllViews();
            for (int i = 0; i < bitmaps.size(); i++) {
                Bitmap myBitmap=bitmaps.get(i);
                Bitmap bmRotated;
                Matrix mat = new Matrix();
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int pheight = dm.heightPixels;
                int pwidth = dm.widthPixels;
                    // Same rotation rule as the local-file path in onCreate, so downloaded and
                    // stored pictures are turned the same way.
                    if(myBitmap.getWidth() > myBitmap.getHeight() && myBitmap.getWidth()>2000) {
                        mat.postRotate(90);
                    }else{
                        mat.postRotate(0);
                    }
                bmRotated = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(),
                        mat, false);
                addNewImageViewToLayout(bmRotated);
            }
        }
    }

    /*
     *Save image to local storage
     */
    protected Uri saveImageToInternalStorage(Bitmap bitmap, int i){
        // Initialize ContextWrapper
        ContextWrapper wrapper = new ContextWrapper(getApplicationContext());
        // Get the app's private "Images" directory
        File file = wrapper.getDir("Images",MODE_PRIVATE);
        // Create a file to save an image
        file = new File(file, "UniqueFileName" + i + ".jpg");
        // Writes the bitmap as JPEG at quality 100 into the private directory that getDir returns
        // for Images; the name depends only on i, so saving twice with the same i overwrites the
        // earlier file.
        try {
            // Initialize a new OutputStream
            OutputStream stream = null;
            stream = new FileOutputStream(file);
            // Compress bitmap
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            // Flush the stream
            stream.flush();
            // Close stream
            stream.close();
        } catch (IOException e){
            // An IOException is only logged, and the path is still returned below.
            e.printStackTrace();
        }

        // Parse the saved image path to uri
        // Return the saved image path to uri
        return Uri.parse(file.getAbsolutePath());
    }
    /*
     *Add a new view in LinearLayout
       *param bitmap
     * */
    protected void addNewImageViewToLayout(Bitmap bmp) {

        touchImageView = new TouchImageView(this);
        touchImageView = new TouchImageView(this);
        // Each call builds four views, appended in this order: timestamp text, info icon, the
        // picture, then comments text.
        TextView timestamp=new TextView(this);
        ImageView info=new ImageView (this);
        info.setImageResource(R.mipmap.info);
        timestamp.setPadding(0,10,0,0);
        TextView comments=new TextView(this);
        // Timestamp and comments come from the intent, not from the bitmap, so every picture added
        // in one activity shows the same text.
        timestamp.setText(getIntent().getStringExtra("displayTimestamp"));
        timestamp.setBackgroundColor(Color.parseColor("#000000"));
        timestamp.setTextColor(Color.WHITE);
        timestamp.setGravity(Gravity.CENTER);
        timestamp.setTypeface(typeFace);

        comments.setText(getIntent().getStringExtra("comments"));
        comments.setBackgroundColor(Color.parseColor("#000000"));
        comments.setTextColor(Color.WHITE);
        comments.setGravity(Gravity.CENTER);
        comments.setTypeface(typeFace);

        touchImageView.setImageBitmap(bmp);

        // The picture fills the parent in both directions, the two text rows take full width and
        // their own height, and the icon is fixed at 70 by 70 pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(70,70);
        timestamp.setLayoutParams(params1);
        comments.setLayoutParams(params1);
        info.setLayoutParams(params2);
        // INVISIBLE rather than GONE: without comments the icon still takes its 70-pixel slot, so
        // the layout does not shift.
        if(getIntent().getStringExtra("comments")==null)
            info.setVisibility(View.INVISIBLE);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(MultipleImagesActivity.this);
                // A null or an empty comments extra both show No info available; any other value
                // is shown as it is.
                if(getIntent().getStringExtra("comments")!=null) {
                    if (getIntent().getStringExtra("comments").isEmpty())
                        alert.setMessage("No info available");
                    else
                        alert.setMessage(getIntent().getStringExtra("comments"));
                }else
                    alert.setMessage("No info available");
                AlertDialog dialog = alert.create();
                Window window = dialog.getWindow();
                // The dialog window is made full width and placed at the top of the screen before
                // it is shown.
                window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.TOP);
                dialog.show();
            }
        });
        touchImageView.setLayoutParams(params);
        mLLayout.addView(timestamp);
        mLLayout.addView(info);
        mLLayout.addView(touchImageView);
        mLLayout.addView(comments);
        touchImageView.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
            @Override
            public void onMove() {
                touchImageView.getScrollPosition();
                touchImageView.getZoomedRect();
                touchImageView.getCurrentZoom();
                touchImageView.isZoomed();
            }
        });
    }
    /*
     *Add a new view in LinearLayout
     * param uri
     * */
    protected void addNewImageViewToLayout(Uri uri) {
        // This overload, chosen when a Uri is passed, adds a bare ImageView built from the
        // application context, without the timestamp, info and comments views of the Bitmap
        // version.
        ImageView imageView = new ImageView(this.getApplicationContext());
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(uri.getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }

        imageView.setImageURI(uri);
        mLLayout.addView(imageView);
    }

}
