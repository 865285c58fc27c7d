// Stand-in for Firebase Authentication (not served by the registries here): accounts live in
// memory for the process, and every call answers with a real, already completed Task.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.UUID;

public class FirebaseAuth {
	
	private static final FirebaseAuth instance = new FirebaseAuth();
	private final HashMap<String, FirebaseUser> users = new HashMap<>();
	private FirebaseUser currentUser;
	
	public static FirebaseAuth getInstance() {
		return instance;
	}
	
	public synchronized FirebaseUser getCurrentUser() {
		return currentUser;
	}
	
	public synchronized void signOut() {
		currentUser = null;
	}
	
	/**
	 * Unlike Firebase, which rejects malformed addresses and weak passwords with its own exception
	 * types, this stub checks neither and fails only an address already taken, with a plain
	 * Exception.
	 */
	public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
		String key = email.toLowerCase();
		if (users.containsKey(key)) {
			return Tasks.forException(new Exception("The email address is already in use by another account."));
		}
		FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email, password);
		users.put(key, user);
		return signedIn(user);
	}
	
	public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
		FirebaseUser user = users.get(email.toLowerCase());
		if (user == null) {
			return Tasks.forException(new Exception("There is no user record corresponding to this identifier. The user may have been deleted."));
		}
		if (!user.password.equals(password)) {
			return Tasks.forException(new Exception("The password is invalid or the user does not have a password."));
		}
		return signedIn(user);
	}
	
	private Task<AuthResult> signedIn(final FirebaseUser user) {
		currentUser = user;
		return Tasks.forResult((AuthResult) new AuthResult() {
			@Override
			public FirebaseUser getUser() {
				return user;
			}
		});
	}
}
