/*
 * Drives the app's first-run path under Robolectric and records each screen it reaches.
 * MainActivity is set up first, the Welcome activity it launches is built from that same intent,
 * and Welcome's result is handed back to MainActivity by hand. show() then lays each screen out at
 * 1080 by 1920 pixels, prints its texts and writes a PNG of it.
 */
package www.aeklinks.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): starts the backend stand-in, launches the app under
 * Robolectric as a new user does, prints the texts of each screen it shows and saves a PNG of it
 * under target/. Not part of the test run: `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in at " + server.baseUrl());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The intent that MainActivity started during setup is used twice: to build Welcome, and
        // later to match Welcome's result to that request.
        Intent welcomeIntent = shadowOf(main.get()).getNextStartedActivity();
        Welcome welcome = Robolectric.buildActivity(Welcome.class, welcomeIntent).setup().get();
        show("welcome", welcome);

        welcome.findViewById(R.id.termsagree).performClick();
        welcome.findViewById(R.id.buttonNext).performClick();
        // Robolectric does not route a finished activity's result back by itself, so Welcome's
        // result code is delivered to MainActivity here, under the intent that started it.
        shadowOf(main.get()).receiveResult(welcomeIntent, shadowOf(welcome).getResultCode(), null);
        // Waits until the static AppConfig.userId is no longer empty, that is, until the app has
        // set a user after the welcome step.
        waitFor(() -> !zalvirex.api.AppConfig.userId.equals(""));
        // Fifty more calls whose condition holds at once, so whatever waitFor does on each call
        // runs fifty more times before the main screen is captured.
        for (int i = 0; i < 50; i++) waitFor(() -> true);
        show("main", main.get());
    }

    private void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Exact specs make the screen 1080 by 1920 whatever size the Robolectric window has. The
        // bitmap below uses the same numbers, so the drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        for (String text : texts(root)) System.out.println(text);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // Drawing real pixels into the bitmap relies on the NATIVE graphics mode set on the class.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, for example target/start-welcome.png.
        // FileOutputStream throws if target/ does not exist.
        File file = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }
}
