/*
 * Checks that looking up a string, a style and a layout by name and type with getIdentifier gives
 * the same ids as the generated R constants. It also checks that the app name string reads "Goals
 * and Tasks".
 */
package digital.simply.goalsandtasks;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void resourcesResolveToTheIdsThatRJavaGives() {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        assertEquals(R.string.app_name, res.getIdentifier("app_name", "string", pkg));
        assertEquals(R.style.AppTheme, res.getIdentifier("AppTheme", "style", pkg));
        assertEquals(R.layout.widget_coutdown, res.getIdentifier("widget_coutdown", "layout", pkg));
        assertEquals("Goals and Tasks", res.getString(R.string.app_name));
    }
}
