/*
 * Walks the splash, sign-in and dashboard screens the way a user would, dumping each to target/try
 * through show. The splash gets three seconds of looper time to move on. The credentials come from
 * the try.phone and try.password system properties, with the admin's as defaults. The dashboard
 * then gets five real seconds before its dump. show writes every visible non-empty TextView,
 * indented by depth, plus the latest toast. It draws a 480x800 PNG only when Robolectric's
 * graphics mode is NATIVE.
 */
package priritro.irestoreapp.com.yellowcard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command: the app from its launcher, signed in as the admin of stubs/data.json, and what each
 * screen it reaches shows, printed and saved to target/try (texts, and screenshots where Robolectric draws:
 * -Drobolectric.graphicsMode=NATIVE). Not part of the test run.
 */
public class TryTheApp extends AppTestBase {
    /**
     * This is a relative path, so it resolves against the working directory the run starts in.
     */
    private final File out = new File("target/try");

    @Test
    public void startSignInAndShowTheDashboard() throws IOException {
        out.mkdirs();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        show("1-splash", splash);
        // Three seconds of looper time lets the splash's delayed move to the sign-in screen run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Main3Activity signIn = start(Main3Activity.class, nextStarted(splash, Main3Activity.class));
        enterAndSignIn(signIn, System.getProperty("try.phone", "5550100100"), System.getProperty("try.password", "admin123"));
        show("2-sign-in", signIn);
        DashboardScreen dashboard = start(DashboardScreen.class, nextStarted(signIn, DashboardScreen.class));
        // This is a wall-clock deadline, not looper time. waitFor is given an always-true
        // condition over and over until five real seconds pass, so the dashboard's network answers
        // can land before the dump.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            waitFor("the dashboard's answers", () -> true);
        }
        show("3-dashboard", dashboard);
    }

    private void show(String name, Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        // For the dashboard, the header reads "== 3-dashboard (DashboardScreen)".
        StringBuilder text = new StringBuilder("== " + name + " (" + activity.getClass().getSimpleName() + ")\n");
        describe(root, text, "");
        // The latest toast of the whole run is shown, so it may come from an earlier screen.
        if (ShadowToast.getTextOfLatestToast() != null) {
            text.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(text);
        try (PrintWriter writer = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
            writer.print(text);
        }
        // Without NATIVE graphics, Robolectric's drawing produces no real pixels, so only the text
        // file is written.
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            return;
        }
        // Measuring with EXACTLY fixes the root at 480x800 whatever the layout asks for, to match
        // the bitmap below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private void describe(View view, StringBuilder text, String indent) {
        // An INVISIBLE or GONE view ends the walk for its whole subtree, so hidden children are
        // never listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button extend TextView, so typed field values and button labels are listed
        // as well. Empty ones are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(indent).append(view.getClass().getSimpleName()).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level adds two spaces, so a grandchild of the root is indented four.
                describe(((ViewGroup) view).getChildAt(i), text, indent + "  ");
            }
        }
    }
}
