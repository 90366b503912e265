package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen, opened by SplashScreen. When the preferences already hold a signed-in user it
 * opens DashboardScreen at once. Otherwise it sends the phone number and password to the user
 * service, stores the returned profile in the preferences and then opens DashboardScreen. It
 * finishes in both cases, so Back from the dashboard leaves the app.
 */
public class Main3Activity extends Activity {

    EditText phoneNumberText, passwordText;
    Button signInBtn;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    Typeface typeFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        // The account key and the user id are written only by a successful sign-in, so both being
        // present means a user is signed in.
        if (sharedPref.getString("accountKey", "").length() != 0 && sharedPref.getString("userID", "").length() != 0) {
            openDashboard();
            return;
        }

        setContentView(R.layout.activity_main3);
        typeFace = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");
        TextView signInTitle = findViewById(R.id.signInTitle);
        phoneNumberText = findViewById(R.id.phoneNumberText);
        passwordText = findViewById(R.id.passwordText);
        signInBtn = findViewById(R.id.signInBtn);
        signInTitle.setTypeface(typeFace);
        phoneNumberText.setTypeface(typeFace);
        passwordText.setTypeface(typeFace);
        signInBtn.setTypeface(typeFace);

        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = phoneNumberText.getText().toString().trim();
                String password = passwordText.getText().toString();
                if (phoneNumber.length() == 0) {
                    Toast.makeText(Main3Activity.this, getString(R.string.enter_phone_number), Toast.LENGTH_SHORT).show();
                } else if (password.length() == 0) {
                    Toast.makeText(Main3Activity.this, getString(R.string.enter_password), Toast.LENGTH_SHORT).show();
                } else if (!Global.isNetworkAvailable(Main3Activity.this)) {
                    Toast.makeText(Main3Activity.this, getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                } else {
                    signIn(phoneNumber, password);
                }
            }
        });
    }

    /**
     * Posts {"phoneNumber":..,"password":..,"pushNotificationToken":..} to the login service, which
     * pushes to that token. A success answer holds the profile under "Data"; a refusal (HTTP 401)
     * holds "Error": true and the reason in "Message", which is shown.
     */
    public void signIn(String phoneNumber, String password) {
        AsyncHttpClient client = new AsyncHttpClient();
        StringEntity entity;
        try {
            JSONObject loginObject = new JSONObject();
            loginObject.put("phoneNumber", phoneNumber);
            loginObject.put("password", password);
            loginObject.put("pushNotificationToken", sharedPref.getString("pushNotificationToken", ""));
            entity = new StringEntity(loginObject.toString(), "UTF-8");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Global.showProgressDialog(this);
        client.post(this, Global.endpoint(BuildConfig.BASE_URL_V2 + "/users/login"), entity, "application/json", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Global.dismissProgressDialog();
                try {
                    JSONObject loginResult = new JSONObject(response);
                    if (loginResult.getBoolean("Error")) {
                        Toast.makeText(Main3Activity.this, loginResult.getString("Message"), Toast.LENGTH_LONG).show();
                    } else {
                        saveProfile(loginResult.getJSONObject("Data"));
                        openDashboard();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(Main3Activity.this, getString(R.string.sign_in_failed), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Global.dismissProgressDialog();
                // A refused sign-in carries the reason in "Message". Without a readable answer
                // (no connection, other body) a general message is shown.
                String message = getString(R.string.sign_in_failed);
                try {
                    message = new JSONObject(response).getString("Message");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(Main3Activity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Stores each profile field under the preference key of the same name: departmentId and
     * forceUpgrade as ints, the role flags as booleans, the rest as strings (userID as the text of
     * its number). counter 1 makes the dashboard show its first-run notice once.
     */
    private void saveProfile(JSONObject data) throws JSONException {
        String[] textKeys = {"accountKey", "userID", "token", "authToken", "phoneNumber", "emailAddress",
                "firstName", "lastName", "scope", "locations", "utilityName", "s3Bucket", "profilePicBucket",
                "profilePicThumbnailsBucket"};
        for (String key : textKeys) {
            editor.putString(key, data.isNull(key) ? "" : data.getString(key));
        }
        editor.putBoolean("isAdmin", data.optBoolean("isAdmin", false));
        editor.putBoolean("isSupervisor", data.optBoolean("isSupervisor", false));
        editor.putBoolean("isTechnician", data.optBoolean("isTechnician", false));
        editor.putInt("departmentId", data.optInt("departmentId", 0));
        editor.putInt("forceUpgrade", data.optInt("forceUpgrade", 0));
        editor.putInt("counter", 1);
        // commit() writes synchronously, so the dashboard reads the profile it opens with.
        editor.commit();
    }

    private void openDashboard() {
        Intent intent = new Intent();
        intent.setClass(Main3Activity.this, DashboardScreen.class);
        startActivity(intent);
        finish();
    }
}
