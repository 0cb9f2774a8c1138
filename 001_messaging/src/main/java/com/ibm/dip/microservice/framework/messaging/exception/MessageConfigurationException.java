/*
 * Checked exception for messaging misconfiguration or a failed broker send, with a message and
 * optional cause.
 */
package com.ibm.dip.microservice.framework.messaging.exception;

public class MessageConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageConfigurationException(String message) {
		super(message);
	}

	public MessageConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
