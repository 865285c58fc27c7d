// Stand-in for Firebase Authentication's signed-in user: a sent verification email counts as
// clicked, so the next reload() finds the email verified.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
	
	private final String uid;
	private final String email;
	final String password;
	private boolean verificationSent;
	private boolean emailVerified;
	
	FirebaseUser(String uid, String email, String password) {
		this.uid = uid;
		this.email = email;
		this.password = password;
	}
	
	public String getUid() {
		return uid;
	}
	
	public String getEmail() {
		return email;
	}
	
	public synchronized boolean isEmailVerified() {
		return emailVerified;
	}
	
	public synchronized Task<Void> sendEmailVerification() {
		verificationSent = true;
		return Tasks.forResult(null);
	}
	
	public synchronized Task<Void> reload() {
		emailVerified = verificationSent;
		return Tasks.forResult(null);
	}
}
