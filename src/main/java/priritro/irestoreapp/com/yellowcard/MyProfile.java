/*
 * Profile editing screen: shows the name, email and position kept in SharedPreferences, and the
 * profile photo kept as a PNG in app-private storage, and lets the user change both. Tapping the
 * photo starts the chooser from ImagePicker. Its result is inserted into MediaStore to get a Uri
 * and handed to the system crop action, and the cropped result is shown and written at once by
 * saveProfilePic. The text fields are stored only when Submit in the custom action bar is tapped,
 * after which the screen closes. The photo file is named after the stored phoneNumber, so
 * saveProfilePic, deleteProfilePic and loadProfilePic all use the same path.
 */
package priritro.irestoreapp.com.yellowcard;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;

public class MyProfile extends PermissionsActivity {
    ImageView profileImg;
    TextView userNameLabel,userEmailLabel,userPositionLabel,uploadPhotoLabel;
    EditText userName,userEmail,userPosition;
    private String userChoosenTask;
    /**
     * Content Uri of the picked image in MediaStore; ImageCropFunction uses it as both the crop
     * input and the crop output.
     */
    Uri uri;
    Intent CropIntent, GalIntent, CamIntent;
    /**
     * SELECT_FILE tags results from GetImageFromGallery; onActivityResult has no branch for 2, so
     * those results go to the superclass.
     */
    private int REQUEST_CAMERA = 0, SELECT_FILE = 2;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    File file;
    Typeface typeFace;
    /**
     * Request code for the ImagePicker chooser, kept apart from the crop request code 1.
     */
    private static final int PICK_IMAGE_ID = 234;
    /**
     * Set to the saved photo's file path by saveProfilePic, alongside the profileImage preference.
     */
    public static String profileImageUrl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Loaded before setActionBar runs, because that method applies typeFace to the title and
        // the Submit button; assigned any later, they would keep the default font.
        typeFace = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");
        sharedPref = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // One editor shared by saveProfilePic and the Submit handler; each commits its own
        // changes.
        editor = sharedPref.edit();
        setActionBar();
        profileImg = findViewById(R.id.profileImg);
        userNameLabel = findViewById(R.id.nameLabel);
        userEmailLabel = findViewById(R.id.emailLabel);
        userPositionLabel = findViewById(R.id.positionLabel);
        uploadPhotoLabel = findViewById(R.id.uploadPhotoLabel);
        userName = findViewById(R.id.nameValue);
        userEmail = findViewById(R.id.emailValue);
        userPosition = findViewById(R.id.positionValue);
        // What Submit saved, else the signed-in profile's values.
        userName.setText(sharedPref.getString("name", sharedPref.getString("firstName","") + " "+sharedPref.getString("lastName","")));
        userEmail.setText(sharedPref.getString("email", sharedPref.getString("emailAddress","")));
        userPosition.setText(sharedPref.getString("position", ""));
        userNameLabel.setTypeface(typeFace);
        userName.setTypeface(typeFace);
        userEmailLabel.setTypeface(typeFace);
        userEmail.setTypeface(typeFace);
        userPositionLabel.setTypeface(typeFace);
        userPosition.setTypeface(typeFace);
        uploadPhotoLabel.setTypeface(typeFace);
        // Needs profileImg and uploadPhotoLabel, so it runs only after those views are found.
        loadProfilePic();
        profileImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent chooseImageIntent = ImagePicker.getPickImageIntent(MyProfile.this);
                startActivityForResult(chooseImageIntent, PICK_IMAGE_ID);
            }
        });
    }
    /**
     * MediaStore.insertImage adds the bitmap to the shared image library and returns its content
     * Uri as a string, so every call adds a new entry titled Title. When the insert fails it
     * returns null, and Uri.parse then throws.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            case PICK_IMAGE_ID:
                // When ImagePicker yields no bitmap, no crop starts and the current photo stays.
                Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, result);
                if (bitmap != null) {
                    uri = getImageUri(this,bitmap);
                    // uri must be set first, since ImageCropFunction reads the field.
                    ImageCropFunction();
                }
                break;
            // Request code 1 is the crop result from ImageCropFunction; the cropped image is shown
            // and saved right away, without waiting for Submit.
            case  1:
                if(result != null) {
                    Bitmap bitmap1 = ImagePicker.getImageFromResult(this, resultCode, result);
                    profileImg.setImageBitmap(bitmap1);
                    saveProfilePic(bitmap1);
                }
                break;
            default:
                //Get the default result from the super class
                super.onActivityResult(requestCode, resultCode, result);
                break;
        }
    }

    /**
     * Asks an app that handles the crop action for a square 180 by 180 crop, written back to uri.
     * return-data false means the image comes back through that Uri rather than in the result
     * extras. The result returns with request code 1. When no app handles the action, the
     * exception is swallowed and the picked image is neither shown nor saved.
     */
    public void ImageCropFunction()
    {

        // Image Crop Code
        try
        {
            CropIntent = new Intent("com.android.camera.action.CROP");

            CropIntent.setDataAndType(uri, "image/*");

            CropIntent.putExtra("outputX", 180);
            CropIntent.putExtra("outputY", 180);
            CropIntent.putExtra("aspectX", 1);
            CropIntent.putExtra("aspectY", 1);
            CropIntent.putExtra("scale", true);
            CropIntent.putExtra("circleCrop", new String(""));
            CropIntent.putExtra("return-data", false);
            CropIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            startActivityForResult(CropIntent, 1);

        }
        catch (ActivityNotFoundException e) {

        }
    }

    /**
     * Opens a chooser over the external image library; its result comes back with SELECT_FILE.
     */
    public void GetImageFromGallery(){
        GalIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(Intent.createChooser(GalIntent, "Select Image From Gallery"), SELECT_FILE);
    }

        /**
         * Replaces the photo file for the stored phoneNumber with a PNG of the bitmap; PNG is
         * lossless, so the quality value 100 has no effect. Any failure is logged and leaves
         * profileImageUrl and the profileImage preference as they were.
         */
        private void saveProfilePic(Bitmap bitmapImage){
        try {

            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File directory = cw.getDir("profilePicDirectory", Context.MODE_PRIVATE);
            // Uses the same directory and name rule as loadProfilePic and deleteProfilePic; if
            // phoneNumber changes, the earlier file is no longer found.
            File path = new File(directory, sharedPref.getString("phoneNumber", "")+".png");
            if(path.exists()){
                path.delete();
            }
            FileOutputStream fos = new FileOutputStream(path);
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);

            fos.close();
            MyProfile.profileImageUrl = path.toString();
            editor.putString("profileImage",path.toString());
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the file at the shared path and writes the given bitmap there again, without
     * touching profileImageUrl or the profileImage preference.
     */
    private void deleteProfilePic(Bitmap bitmapImage){
        try {

            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File directory = cw.getDir("profilePicDirectory", Context.MODE_PRIVATE);
            File path = new File(directory, sharedPref.getString("phoneNumber", "")+".png");
            path.delete();
            FileOutputStream fos = new FileOutputStream(path);
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing file throws FileNotFoundException, which is an IOException, so the view keeps its
     * layout image and the label stays unchanged. A file that decodes to null shows the camera
     * icon instead. A decoded picture is shown and also changes the label to Edit Photo.
     */
    private void loadProfilePic(){
        try {
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File directory = cw.getDir("profilePicDirectory", Context.MODE_PRIVATE);
            File f=new File(directory, sharedPref.getString("phoneNumber", "")+".png");
            FileInputStream in = new FileInputStream(f);
            Bitmap b = BitmapFactory.decodeStream(in);
            in.close();
            if(b!= null) {
                profileImg.setImageBitmap(b);
                uploadPhotoLabel.setText("Edit Photo");
            }else{
                profileImg.setImageResource(R.mipmap.camera);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the custom title bar with the Submit button. getActionBar returns the framework
     * action bar, so the theme must provide one; otherwise it is null and the setup calls below
     * throw.
     */
    public void setActionBar(){
        LayoutInflater mInflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View mCustomView = mInflater.inflate(R.layout.custom_titlebar, null);
        ActionBar mActionBar = getActionBar();
        TextView settingsTextView = mCustomView.findViewById(R.id.title);
        settingsTextView.setText("Update Profile");
        settingsTextView.setTypeface(typeFace);
        final Button nextButton = mCustomView.findViewById(R.id.nextBtn);
        nextButton.setText("Submit");
        nextButton.setTypeface(typeFace);
        nextButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0){
                // Stored under "name", "email" and "position", which onCreate shows again.
                editor.putString("name", userName.getText().toString());
                editor.putString("email", userEmail.getText().toString());
                editor.putString("position",userPosition.getText().toString());
                editor.commit();
                // Finishing right after the commit returns to the previous screen with the values
                // already on disk.
                finish();
            }
        });
        // Hides the default home icon and title so only the custom view shows.
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setCustomView(mCustomView);
    }
}
