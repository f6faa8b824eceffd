// Stand-in for Google Play services' GoogleCloudMessaging, a push service: register gives back a
// new registration id without any network, and a pushed intent's type is read from its extras.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "message";
	public static final String MESSAGE_TYPE_DELETED = "deleted";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	/** The extra a pushed intent names its type in; a push without it is a plain message. */
	static final String EXTRA_MESSAGE_TYPE = "message_type";

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("No sender id");
		}
		// The id is the first sender id, a colon and a random UUID, so any other sender ids are
		// ignored; the real service returns an id that its servers assign.
		return senderIds[0] + ":" + UUID.randomUUID();
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
