package app.update;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user in "MayaBazaar_prefs". Java, so Kotlin reads the mobile both as
 * getMobile() and as .mobile; other screens read the same keys directly.
 */
public class PrefManager {

    public final SharedPreferences prefs;

    public PrefManager(Context context) {
        prefs = context.getSharedPreferences("MayaBazaar_prefs", Context.MODE_PRIVATE);
    }

    public void saveUser(String name, String mobile, int userId, String balance) {
        prefs.edit()
                .putString("user_name", name)
                .putString("user_mobile", mobile)
                .putInt("user_id", userId)
                .putString("user_balance", balance)
                .apply();
    }

    public String getMobile() {
        return prefs.getString("user_mobile", null);
    }

    public String getUserName() {
        return prefs.getString("user_name", null);
    }

    /** The first word of the stored name, or null when there is none. */
    public String getFirstName() {
        String name = getUserName();
        if (name == null || name.trim().isEmpty()) return null;
        return name.trim().split("\\s+")[0];
    }
}
