/*
 * Holds messaging settings from the Spring environment, each with a fallback when absent: provider
 * and topic "none", enabled false, delay 1000000.
 */
package com.ibm.dip.microservice.framework.messaging.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MessageBrokerConfig {

	@Value("${messaging.provider:none}")
	private String msgProvider;
	@Value("${messaging.topic:none}")
	private String messageTopic;
	@Value("${messaging.delay:1000000}")
	private Integer delay;
	/**
	 * With the default false, sendMessage rejects every message.
	 */
	@Value("${messaging.enabled:false}")
	private Boolean isMessagingEnabled;

	public MessageBrokerConfig() {

	}

	public String getMsgProvider() {
		return this.msgProvider;
	}

	public String getMessageTopic() {
		return this.messageTopic;
	}

	public Integer getDelay() {
		return this.delay;
	}

	public Boolean getIsMessagingEnabled() {
		return this.isMessagingEnabled;
	}

}
