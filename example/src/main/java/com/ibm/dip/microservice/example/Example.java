/*
 * Starts the Spring Boot application with the framework packages scanned and scheduling on, takes
 * the security and publishing beans, and works through the plain arguments in pairs, closing the
 * context once done.
 */
package com.ibm.dip.microservice.example;

import com.ibm.dip.microservice.framework.messaging.MessagePublisher;
import com.ibm.dip.microservice.framework.security.service.IDataSecurity;

import java.util.List;

import org.springframework.boot.DefaultApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * A service that uses the framework: for each pair of arguments NAME CARD it encrypts a customer, publishes it to the
 * default topic and decrypts it again.
 */
@SpringBootApplication(scanBasePackages = "com.ibm.dip.microservice.framework")
@EnableScheduling
public class Example {

	public static void main(String[] args) throws Exception {

		try (ConfigurableApplicationContext context = SpringApplication.run(Example.class, args)) {
			IDataSecurity security = context.getBean(IDataSecurity.class);
			MessagePublisher publisher = context.getBean(MessagePublisher.class);
			// Option arguments such as --name=value are left out, so only positional arguments
			// form pairs.
			List<String> pairs = new DefaultApplicationArguments(args).getNonOptionArgs();

			// Stopping at i + 1 < size drops a trailing unpaired argument: for Ann 4111 Bob the
			// loop runs once.
			for (int i = 0; i + 1 < pairs.size(); i += 2) {
				Object encrypted = security.encrypt(new Customer(pairs.get(i), pairs.get(i + 1)));
				System.out.println("Encrypted: " + encrypted);
				// What is published is the toString of the object encrypt returned.
				publisher.sendMessage(encrypted.toString());
				System.out.println("Decrypted: " + security.decrypt(encrypted));
			}
		}

	}

}
