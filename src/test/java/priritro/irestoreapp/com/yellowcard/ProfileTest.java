/*
 * Drives the profile screen through a full photo change and a save, signed in as the admin
 * account. Robolectric's ShadowActivity records each startActivityForResult call, and the test
 * answers them in order with receiveResult: first the chooser, then the crop request. The bytes
 * behind the crop's output Uri come from a stream registered on the ContentResolver shadow. The
 * test then checks four places for the 180-pixel crop rather than the 640-pixel pick: the
 * ImageView, the file named after the phone number, the path stored in prefs and the label on a
 * reopened screen. Submitting the form is checked last.
 */
package priritro.irestoreapp.com.yellowcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;

/** J12: the profile photo picked, cropped and saved; the fields saved. */
public class ProfileTest extends AppTestBase {

    /** A PNG file of the given size, as a gallery or a crop app leaves one. */
    private File image(String name, int width, int height) throws IOException {
        // The file goes in the app's cache dir, so the app under test can open it through a file
        // Uri.
        File file = new File(context.getCacheDir(), name);
        // The pixels of a new TYPE_INT_RGB image are all zero, and only the width and height are
        // asserted later. ImageIO is the desktop Java encoder, which is available because
        // Robolectric runs on the JVM.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Test
    public void aPickedAndCroppedPhotoIsShownAndSaved() throws IOException {
        // The phone number signed in with here also names the saved picture, 5550100100.png,
        // further down.
        DashboardScreen dashboard = signInToDashboard("5550100100", "admin123");
        dashboard.findViewById(R.id.updateProfileBtn).performClick();
        // nextStarted yields the intent the dashboard fired for MyProfile, and start builds the
        // screen from that same intent.
        MyProfile profile = start(MyProfile.class, nextStarted(dashboard, MyProfile.class));
        assertEquals("Alice Admin", ((EditText) profile.findViewById(R.id.nameValue)).getText().toString());

        // ImagePicker's chooser, answered by the gallery with a picked image file.
        profile.findViewById(R.id.profileImg).performClick();
        // The shadow queues every startActivityForResult call, and this takes the oldest one, the
        // chooser opened by the image tap.
        ShadowActivity.IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        File picked = image("picked.png", 640, 480);
        // receiveResult delivers onActivityResult with the request code that went out with
        // chooser.intent, so the screen treats the 640x480 file as the picked image.
        shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The crop app writes its square over the picture it was given and answers with that Uri.
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // EXTRA_OUTPUT is the Uri the screen asked the crop app to write into, and the screen
        // reads the cropped square back from it.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File cropped = image("cropped.png", 180, 180);
        // Each time the screen opens the output Uri, the supplier hands it a fresh stream over the
        // 180x180 file.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(output, () -> {
            try {
                return new FileInputStream(cropped);
            } catch (FileNotFoundException e) {
                // The supplier cannot throw a checked exception, so a missing file surfaces as a
                // RuntimeException.
                throw new RuntimeException(e);
            }
        });
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(output));

        // A width of 180 rather than 640 shows the view holds the cropped image, not the picked
        // one.
        Bitmap shown = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.profileImg)).getDrawable()).getBitmap();
        assertEquals(180, shown.getWidth());
        // Mode 0 is Context.MODE_PRIVATE, so this resolves to the app's private
        // profilePicDirectory.
        File saved = new File(context.getDir("profilePicDirectory", 0), "5550100100.png");
        // The pref holds the full path of the saved file.
        assertEquals(saved.toString(), prefs.getString("profileImage", ""));
        assertTrue(saved.exists());
        // Decoding the saved file proves its content is the crop, not just that a file exists.
        assertEquals(180, BitmapFactory.decodeFile(saved.toString()).getWidth());
        // The new instance has only stored state to go on, so the Edit Photo label shows that the
        // saved photo is found on reopening.
        MyProfile reopened = start(MyProfile.class, new Intent(context, MyProfile.class));
        assertEquals("Edit Photo", ((TextView) reopened.findViewById(R.id.uploadPhotoLabel)).getText().toString());

        // Submit keeps the fields and closes the screen; the screen shows them again.
        ((EditText) profile.findViewById(R.id.emailValue)).setText("alice@demo-utility.test");
        ((EditText) profile.findViewById(R.id.positionValue)).setText("Field supervisor");
        // The submit button sits in the action bar's custom view, not in the content layout.
        profile.getActionBar().getCustomView().findViewById(R.id.nextBtn).performClick();
        assertEquals("Alice Admin", prefs.getString("name", ""));
        assertTrue(profile.isFinishing());
        // A fresh instance must load the email and position from storage, because the submitted
        // screen is finishing.
        MyProfile afterSubmit = start(MyProfile.class, new Intent(context, MyProfile.class));
        assertEquals("alice@demo-utility.test", ((EditText) afterSubmit.findViewById(R.id.emailValue)).getText().toString());
        assertEquals("Field supervisor", ((EditText) afterSubmit.findViewById(R.id.positionValue)).getText().toString());
    }
}
