/*
 * Stand-in for the device: starts the app under Robolectric as a phone would, against the
 * stand-in API server, and prints the screen the launcher lands on.
 *   mvn -B -q test -Dtest=StartApp [-Dstart.user=new|returning|logged-in]
 * new: first start on this phone; returning: a language was chosen and an account exists, but
 * nobody is signed in; logged-in: that account signed in earlier.
 */
package stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.altatra.network.RetrofitClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer().loadSeed(ApiServer.DEFAULT_SEED);
        RetrofitClient.INSTANCE.setBaseUrl("http://127.0.0.1:" + server.start(0) + "/");
        try {
            Context app = RuntimeEnvironment.getApplication();
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.altatra.firebaseinitprovider");
            String user = System.getProperty("start.user", "new");
            if (!user.equals("new")) {
                app.getSharedPreferences("lang_prefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("language_explicitly_chosen", true).apply();
                int userId = server.addAccount("9876543210", "Asha Rao", "1234", 500);
                if (user.equals("logged-in")) {
                    app.getSharedPreferences("MayaBazaar_prefs", Context.MODE_PRIVATE).edit()
                            .putString("user_name", "Asha Rao").putString("user_mobile", "9876543210")
                            .putInt("user_id", userId).putBoolean("is_logged_in", true).apply();
                }
            }

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity started = Robolectric.buildActivity(launcher, launch).setup().get();
            Intent next = Shadows.shadowOf(started).getNextStartedActivity();
            System.out.println("Launcher: " + launcher.getSimpleName());
            if (next == null) {
                System.out.println("Stayed on: " + launcher.getSimpleName());
                return;
            }
            Class<? extends Activity> landed =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Robolectric.buildActivity(landed, next).setup();
            System.out.println("Landed on: " + landed.getSimpleName() + " (user: " + user + ")");
        } finally {
            server.stop();
            FirebaseApp.clearInstancesForTest();
        }
    }
}
