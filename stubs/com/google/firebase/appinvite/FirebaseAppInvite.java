package com.google.firebase.appinvite;

import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

/**
 * Stand-in for Firebase App Invites (a service, not rebuilt): an invitation is a dynamic link
 * carrying an `invitation_id` query parameter.
 */
public class FirebaseAppInvite {
	private final String mInvitationId;

	private FirebaseAppInvite(String invitationId) {
		mInvitationId = invitationId;
	}

	public static FirebaseAppInvite getInvitation(PendingDynamicLinkData data) {
		if (data == null || data.getLink() == null || data.getLink().isOpaque()) {
			return null;
		}
		String id = data.getLink().getQueryParameter("invitation_id");
		return id == null ? null : new FirebaseAppInvite(id);
	}

	public String getInvitationId() {
		return mInvitationId;
	}
}
