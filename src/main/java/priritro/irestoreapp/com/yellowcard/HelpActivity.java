package priritro.irestoreapp.com.yellowcard;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Help screen opened by the "?" button of the dashboard title bar. It shows a title and a short
 * text about the app's screens; Back closes it.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");
        TextView helpTitle = findViewById(R.id.helpTitle);
        TextView helpText = findViewById(R.id.helpText);
        helpTitle.setTypeface(typeFace);
        helpText.setTypeface(typeFace);
    }
}
