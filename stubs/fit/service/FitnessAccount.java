// Stand-in for Google Fit and its sign-in (not served; a sign-in service with its own servers):
// the user's grant of fitness access and the day's step count, kept on the device. signInIntent
// is the consent screen; a grant is given when that screen returns RESULT_OK.
package fit.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class FitnessAccount {
    public static final String ACTION_SIGN_IN = "fit.service.SIGN_IN";

    private FitnessAccount() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("fit.service", Context.MODE_PRIVATE);
    }

    public static Intent signInIntent(Context context) {
        return new Intent(ACTION_SIGN_IN).setPackage(context.getPackageName());
    }

    public static boolean isAuthorized(Context context) {
        return preferences(context).getBoolean("granted", false);
    }

    public static void grant(Context context) {
        preferences(context).edit().putBoolean("granted", true).apply();
    }

    public static void revoke(Context context) {
        preferences(context).edit().clear().apply();
    }

    /** Steps recorded today; none on a device that recorded none. */
    public static int readSteps(Context context) {
        return preferences(context).getInt("steps", 0);
    }
}
