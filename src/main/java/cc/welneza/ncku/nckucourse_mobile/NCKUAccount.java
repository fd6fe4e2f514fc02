/*
 * Keeps the login credentials in static fields backed by AccountData, which must be set before any
 * call. ReadAccount loads them with empty defaults, first wiping storage if a ukey entry exists or
 * Version is 7. CleanAccountData wipes storage and reloads.
 */
package cc.welneza.ncku.nckucourse_mobile;

import android.content.SharedPreferences;

public class NCKUAccount {
    public static String account;
    public static String password;
    public static SharedPreferences AccountData;

    public static void SaveAccount() {
        if (account != null && password != null)
            AccountData.edit().
                    putString("account", account.length() > 0 ? account : null).
                    putString("password", password.length() > 0 ? password : null).
                    putString("Version", "8").
                    apply();
    }

    static public void CleanAccountData() {
        AccountData.edit().putString("account", null).
                putString("password", null).
                putString("ukey", null).
                putString("Version", null).apply();
        ReadAccount();
    }

    public static void ReadAccount() {
        if (AccountData.getString("ukey", "").length() > 0) CleanAccountData();
        if (AccountData.getString("Version", "").equals("7")) CleanAccountData();
        account = AccountData.getString("account", "");
        password = AccountData.getString("password", "");
    }
}
