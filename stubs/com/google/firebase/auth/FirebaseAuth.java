// Stand-in for Firebase Auth's FirebaseAuth: signs in from a Google ID token, in memory; no user before that.
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The account is read from the ID token: a JWT gives its sub, name and picture claims; any other token is the uid itself. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String token = credential.idToken;
        if (token == null || token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The credential has no ID token"));
        }
        FirebaseUser user = new FirebaseUser(token, null, null);
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                // Neither the token's signature nor its expiry is checked here, whereas Firebase
                // verifies the token on its servers.
                JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), "UTF-8"));
                String picture = claims.optString("picture", null);
                user = new FirebaseUser(claims.getString("sub"), claims.optString("name", null),
                        picture != null ? Uri.parse(picture) : null);
            } catch (Exception e) {
                return Tasks.forException(new IllegalArgumentException("The ID token cannot be read", e));
            }
        }
        currentUser = user;
        final FirebaseUser signedIn = user;
        // The task is already complete when returned, whereas Firebase completes it only after a
        // server round trip.
        return Tasks.forResult(() -> signedIn);
    }

    public void signOut() {
        currentUser = null;
    }
}
