/*
 * Pairs a response code with a message that ends in that code; success means exactly 0, so every
 * negative helper code and every other store code is a failure.
 */
package com.PelteTo.util;

/**
 * The outcome of a billing operation: the store's response code (0 is success) or one of
 * IabHelper's own negative codes, and a message.
 */
public class IabResult {
	int m_Response;
	String m_Message;

	public IabResult(int response, String message) {
		m_Response = response;
		// Example: (-1005, "User canceled.") gives the message "User canceled. (response: -1005)".
		m_Message = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return m_Response;
	}

	public boolean isSuccess() {
		return m_Response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + m_Message;
	}
}
