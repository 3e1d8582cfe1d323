/*
 * Returns stored sign-in accounts from a private SharedPreferences file through a lazily created
 * process-wide instance. getDefaultAccount reads the account id stored under a fixed key, then the
 * serialized account under "googleSignInAccount:" plus that id, and parses it; a missing id,
 * missing entry or JSON error gives null. A static lock guards instance creation and an instance
 * lock guards each read.
 */
package signin.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public final class SignInAccountStore {
    /**
     * Guards creation so concurrent first calls get the same instance.
     */
    private static final Lock instanceLock;
    private static SignInAccountStore instance;

    static {
        instanceLock = new ReentrantLock();
    }

    private final Lock lock = new ReentrantLock();
    private final SharedPreferences prefs;

    private SignInAccountStore(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    /**
     * A null or empty id returns null without touching the preferences.
     */
    private final GoogleSignInAccount readAccount(String accountId) {
        if (TextUtils.isEmpty(accountId)) {
            return null;
        }
        String string = getString(SignInAccountStore.buildKey("googleSignInAccount", accountId));
        if (string != null) {
            try {
                return GoogleSignInAccount.zab(string);
            } catch (JSONException e) {
            }
        }
        return null;
    }

    protected final String getString(String key) {
        this.lock.lock();
        try {
            return this.prefs.getString(key, null);
        } finally {
            this.lock.unlock();
        }
    }

    public static SignInAccountStore getInstance(Context context) {
        Preconditions.checkNotNull(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                // Holding the application context keeps the singleton from retaining a
                // shorter-lived context.
                instance = new SignInAccountStore(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    private static String buildKey(String prefix, String id) {
        // For example, ("googleSignInAccount", "123") gives "googleSignInAccount:123"; the builder
        // is sized to the exact result length.
        return new StringBuilder((String.valueOf(prefix).length() + 1) + String.valueOf(id).length()).append(prefix).append(":").append(id).toString();
    }

    public final GoogleSignInAccount getDefaultAccount() {
        return readAccount(getString("defaultGoogleSignInAccount"));
    }
}
