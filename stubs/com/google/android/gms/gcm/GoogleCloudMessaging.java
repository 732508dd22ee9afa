// Stand-in for Google Cloud Messaging (play-services-gcm is not served here). A sender id is a
// project number: a valid one gets a new registration id, any other an IOException.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static GoogleCloudMessaging getInstance(Context context) {
		// A new object each call, where the library returns one shared instance.
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		for (String senderId : senderIds) {
			if (senderId == null || !senderId.matches("\\d+")) {
				throw new IOException("INVALID_SENDER");
			}
		}
		return UUID.randomUUID().toString();
	}
}
