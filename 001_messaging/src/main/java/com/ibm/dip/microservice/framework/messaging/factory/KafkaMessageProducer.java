package com.ibm.dip.microservice.framework.messaging.factory;

import com.ibm.dip.microservice.framework.messaging.exception.MessageConfigurationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;

@Component
public class KafkaMessageProducer {

	@Autowired
	private KafkaTemplate<String, String> kafkaTemplate;

	/**
	 * Publish the message to the topic and wait for the broker's acknowledgement.
	 * 
	 * @param topic java.lang.String
	 * @param msg java.lang.String
	 * @throws MessageConfigurationException when the broker does not take the message
	 */
	public void send(String topic, String msg) throws MessageConfigurationException {

		try {
			// get() blocks until the broker acknowledges, so a failed send throws here instead of
			// being lost in the returned future.
			kafkaTemplate.send(topic, msg).get();
		} catch (InterruptedException exp) {
			// Catching InterruptedException clears the thread's interrupt flag, so it is set again
			// for callers further up.
			Thread.currentThread().interrupt();
			throw new MessageConfigurationException("Interrupted while sending to topic " + topic, exp);
		} catch (Exception exp) {
			throw new MessageConfigurationException("Unable to send the message to topic " + topic, exp);
		}

	}

}
