/*
 * Finds the launcher activity by asking the package manager which activity of the app's own
 * package answers a MAIN/LAUNCHER intent. It builds that activity through AppTestSupport.open,
 * follows any screens it starts in turn, and draws the last one into a bitmap saved as a PNG.
 * freshProcess comes first so that sign-in state left by earlier tests does not steer the start.
 */
package digital.simply.goalsandtasks;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: the manifest's launcher activity, run under Robolectric with the manifest's application, followed
 * through the screens it hands on to; the screen it shows is written to target/screens/start.png.
 * Run it alone with: mvn -q test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void startsAtTheLauncherAndShowsAScreen() throws Exception {
        AppTestSupport.freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // found.get(0) takes the first match, and the intent needs an explicit component because
        // open loads the class named there.
        launch.setClassName(app, found.get(0).activityInfo.name);
        Activity shown = AppTestSupport.open(launch);
        // follow returns null when the launcher starts no other screen, and the launcher then
        // stays the screen that is drawn.
        Activity next = AppTestSupport.follow();
        if (next != null) {
            shown = next;
        }
        assertNotNull(shown);
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/start.png");
        // Creates target/screens first, so the stream can open the file on a clean build.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + found.get(0).activityInfo.name + ", showing " + shown.getClass().getName()
                + "; screen written to " + file.getAbsolutePath());
    }
}
