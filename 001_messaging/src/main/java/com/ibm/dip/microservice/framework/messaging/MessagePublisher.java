/*
 * Publishes string messages to topics through the Kafka producer, and holds them in memory while
 * the broker is not known to be reachable. Liveness is probed by sending a test message, first
 * when isBrokerAlive is called and then every 300000 ms (five minutes). When the probe succeeds,
 * queued messages are sent first, in arrival order, and then the new one.
 */
package com.ibm.dip.microservice.framework.messaging;

import com.ibm.dip.microservice.framework.messaging.config.MessageBrokerConfig;
import com.ibm.dip.microservice.framework.messaging.exception.MessageConfigurationException;
import com.ibm.dip.microservice.framework.messaging.factory.KafkaMessageProducer;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class MessagePublisher {

	@Autowired
	private KafkaMessageProducer kafkaProducer;
	@Autowired
	private MessageBrokerConfig msgBrkrConfig;
	/**
	 * Null until the first probe runs. After a failed probe, later sends stay queued until a
	 * scheduled probe succeeds.
	 */
	private Boolean isAlive = null;
	/**
	 * Each entry is {topic, message}, the order the queueing branch writes and the flush loop
	 * reads.
	 */
	private List<String[]> msgCache = null;

	public MessagePublisher() throws MessageConfigurationException {

		msgCache = new ArrayList<String[]>();

	}

	public void sendMessage(String msg) throws MessageConfigurationException {

		// "none" is the config default when messaging.topic is unset.
		if (msgBrkrConfig == null || "none".equals(msgBrkrConfig.getMessageTopic()))
			throw new MessageConfigurationException("There is no default topic configured.");

		sendMessage(msg, msgBrkrConfig.getMessageTopic());

	}

	@Async
	public void sendMessage(String msg, String topic) throws MessageConfigurationException {

		if (!isMessagingEnabled()) {
			throw new MessageConfigurationException("Messaging is not enabled.");
		}

		if ("none".equals(msgBrkrConfig.getMsgProvider())) {
			throw new MessageConfigurationException(
					"Message broker is not configured. ActiveMQ and Kafka are the supported brokers.");
		}

		if (isBrokerAlive()) {

			if (!msgCache.isEmpty()) {

				for (String[] cachedMsg : msgCache) {
					// If a send throws here, clear is skipped, so the whole list is kept for the
					// next flush.
					send(cachedMsg[0], cachedMsg[1]);
				}

				msgCache.clear();
			}

			send(topic, msg);

		} else {
			// No error is raised here; the message waits for a later call that finds the broker
			// alive.
			msgCache.add(new String[] { topic, msg });
		}

	}

	@Async
	private void send(String topic, String msg) throws MessageConfigurationException {

		kafkaProducer.send(topic, msg);

	}

	public Boolean isBrokerAlive() throws MessageConfigurationException {

		// Probes lazily only once; after that, only the scheduled task refreshes the flag.
		if (isAlive == null)
			check();

		return isAlive;
	}

	public Boolean isMessagingEnabled() {

		return msgBrkrConfig.getIsMessagingEnabled();

	}

	@Scheduled(fixedRate = 300000)
	public void scheduleTaskWithFixedRate() throws MessageConfigurationException {
		check();
	}

	@Async
	private void check() throws MessageConfigurationException {

		// The broker is marked down without contacting it.
		if (!isMessagingEnabled() || "none".equals(msgBrkrConfig.getMsgProvider())) {
			isAlive = false;
		} else {
			try {
				// Success of this real send to topic TEST is the only liveness signal.
				kafkaProducer.send("TEST", "Test Msg");
				isAlive = true;
			} catch (MessageConfigurationException exp) {
				isAlive = false;
				// Rethrown after recording false, so a first isBrokerAlive call passes the failure
				// to the sender.
				throw exp;
			}
		}

	}

}
