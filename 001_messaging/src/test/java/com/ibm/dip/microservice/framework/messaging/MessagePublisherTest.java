/*
 * Tests the message publisher against an embedded Kafka broker that JUnit starts once for the
 * class with three topics, building a fresh Spring context for each case through
 * ApplicationContextRunner. Before its context runs, each case opens a consumer placed at the end
 * of the topics it watches, so only the records that case produces are read back, as topic:value
 * strings. Failure cases point the producer at a port with no broker, or stop a broker bound to a
 * fixed port and start a new one on that port, to check that messages sent in between arrive
 * later.
 */
package com.ibm.dip.microservice.framework.messaging;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ibm.dip.microservice.framework.messaging.exception.MessageConfigurationException;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.kafka.KafkaAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;
import org.springframework.kafka.test.condition.EmbeddedKafkaCondition;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.config.FixedRateTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;

/**
 * Each job of MessagePublisher against a real Kafka broker in the test's own process, in a Spring context that scans
 * the messaging package and configures Kafka as a consuming Spring Boot service does.
 */
@EmbeddedKafka(partitions = 1, topics = { "customers", "orders", "TEST" })
class MessagePublisherTest {

	// Scans the messaging package so the publisher and producer beans are found as they would be
	// in a consuming service; it declares no beans of its own.
	@Configuration
	@ComponentScan("com.ibm.dip.microservice.framework.messaging")
	static class Service {
	}

	// Added only where a case needs the publisher's scheduled method registered; without it no
	// ScheduledTaskHolder bean holds the task.
	@EnableScheduling
	static class Scheduling {
	}

	// Kafka auto-configuration pointed at the class-wide embedded broker, with no messaging
	// properties, so each case adds its own.
	private final ApplicationContextRunner runner = new ApplicationContextRunner()
			.withConfiguration(AutoConfigurations.of(KafkaAutoConfiguration.class))
			.withPropertyValues("spring.kafka.bootstrap-servers=" + EmbeddedKafkaCondition.getBroker().getBrokersAsString());

	// A fully configured publisher: messaging on, the Kafka provider, and customers as the default
	// topic.
	private final ApplicationContextRunner service = runner.withUserConfiguration(Service.class)
			.withPropertyValues("messaging.enabled=true", "messaging.provider=kafka", "messaging.topic=customers");

	@Test
	void publishesToTheDefaultTopicAfterCheckingTheBroker() {
		// Expects two records, the broker check's Test Msg on TEST and the message on the default
		// topic; records from different topics have no fixed order, hence any order.
		try (Consumer<Integer, String> consumer = consumerAtEnd("customers", "TEST")) {
			service.run(context -> context.getBean(MessagePublisher.class).sendMessage("Ann"));
			assertThat(values(consumer, 2)).containsExactlyInAnyOrder("TEST:Test Msg", "customers:Ann");
		}
	}

	@Test
	void publishesToANamedTopic() {
		try (Consumer<Integer, String> consumer = consumerAtEnd("orders")) {
			// With a topic argument the message goes to that topic instead of the default
			// customers.
			service.run(context -> context.getBean(MessagePublisher.class).sendMessage("order 1", "orders"));
			assertThat(values(consumer, 1)).containsExactly("orders:order 1");
		}
	}

	@Test
	void checksTheBrokerEveryFiveMinutesWhereSchedulingIsOn() {
		try (Consumer<Integer, String> consumer = consumerAtEnd("TEST")) {
			service.withUserConfiguration(Scheduling.class).run(context -> {
				// The check message is read before the calls below, so it must already have gone
				// out when the context started with scheduling on; exactly one fixed-rate task
				// must be registered, every five minutes.
				assertThat(values(consumer, 1)).containsExactly("TEST:Test Msg");
				assertThat(context.getBean(MessagePublisher.class).isBrokerAlive()).isTrue();
				assertThat(context.getBean(ScheduledTaskHolder.class).getScheduledTasks()).map(ScheduledTask::getTask)
						.singleElement().isInstanceOfSatisfying(FixedRateTask.class,
								task -> assertThat(task.getIntervalDuration()).isEqualTo(Duration.ofMinutes(5)));
			});
		}
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"messaging.enabled=false;messaging.provider=kafka;messaging.topic=customers | Messaging is not enabled.",
			"messaging.enabled=true;messaging.topic=customers | Message broker is not configured. ActiveMQ and Kafka are the supported brokers.",
			"messaging.enabled=true;messaging.provider=kafka | There is no default topic configured." })
	void refusesToSendWhenNotConfigured(String properties, String message) {
		// Each CSV row gives properties joined by ';' and the message sendMessage must fail with:
		// messaging disabled, no provider, or no default topic.
		runner.withUserConfiguration(Service.class).withPropertyValues(properties.split(";"))
				.run(context -> assertThatThrownBy(() -> context.getBean(MessagePublisher.class).sendMessage("Ann"))
						.isInstanceOf(MessageConfigurationException.class).hasMessage(message));
	}

	@Test
	void refusesToSendWhenTheBrokerDoesNotAcknowledge() {
		// Port 1 has no broker, and max.block.ms of 500 makes the producer stop waiting for
		// metadata after half a second, so the send fails quickly and the publisher then reports
		// the broker as not alive.
		service.withPropertyValues("spring.kafka.bootstrap-servers=localhost:1",
				"spring.kafka.producer.properties.max.block.ms=500").run(context -> {
					MessagePublisher publisher = context.getBean(MessagePublisher.class);
					assertThatThrownBy(() -> publisher.sendMessage("Ann")).isInstanceOf(MessageConfigurationException.class);
					assertThat(publisher.isBrokerAlive()).isFalse();
				});
	}

	@Test
	void cachesWhileTheBrokerIsDownAndSendsEachMessageToItsTopicOnceItIsBack() throws Exception {
		int port;
		// Binding to port 0 and closing the socket reserves a free port, so both brokers below can
		// listen at the address the producer was given.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		EmbeddedKafkaBroker first = broker(port);
		// Short delivery and request timeouts make sends to the stopped broker fail within about a
		// second.
		service.withPropertyValues("spring.kafka.bootstrap-servers=localhost:" + port,
				"spring.kafka.producer.properties.delivery.timeout.ms=1000",
				"spring.kafka.producer.properties.request.timeout.ms=500").run(context -> {
					MessagePublisher publisher = context.getBean(MessagePublisher.class);
					publisher.sendMessage("Ann");
					// After the broker stops, the scheduled check must throw, and the message for
					// orders sent afterwards is expected to be held rather than lost.
					first.destroy();
					assertThatThrownBy(publisher::scheduleTaskWithFixedRate).isInstanceOf(MessageConfigurationException.class);
					publisher.sendMessage("order 1", "orders");
					EmbeddedKafkaBroker second = broker(port);
					try (Consumer<Integer, String> consumer = new DefaultKafkaConsumerFactory<Integer, String>(
							KafkaTestUtils.consumerProps("test", "false", second)).createConsumer()) {
						// Ann went to the first broker, whose data is gone, so after the check
						// runs against the new broker exactly the held order and Bob are expected.
						second.consumeFromEmbeddedTopics(consumer, "customers", "orders");
						publisher.scheduleTaskWithFixedRate();
						publisher.sendMessage("Bob");
						assertThat(values(consumer, 2)).containsExactlyInAnyOrder("orders:order 1", "customers:Bob");
					} finally {
						second.destroy();
					}
				});
	}

	// Builds a one-node KRaft broker with the three topics, its external listener on the given
	// port and its controller on any free port; auto-creation is off so only these topics exist,
	// and afterPropertiesSet starts it, leaving destroy to the caller.
	private EmbeddedKafkaBroker broker(int port) {
		EmbeddedKafkaBroker broker = new EmbeddedKafkaKraftBroker(1, 1, "customers", "orders", "TEST")
				.brokerProperties(Map.of("listeners", "EXTERNAL://localhost:" + port + ",CONTROLLER://localhost:0",
						"auto.create.topics.enable", "false"));
		broker.afterPropertiesSet();
		return broker;
	}

	private Consumer<Integer, String> consumerAtEnd(String... topics) {
		Consumer<Integer, String> consumer = new DefaultKafkaConsumerFactory<Integer, String>(
				KafkaTestUtils.consumerProps("test", "false", EmbeddedKafkaCondition.getBroker())).createConsumer();
		// Only partition 0 is assigned, since every embedded topic has one partition.
		List<TopicPartition> partitions = Stream.of(topics).map(topic -> new TopicPartition(topic, 0)).toList();
		consumer.assign(partitions);
		consumer.seekToEnd(partitions);
		// seekToEnd is lazy, so asking for each position forces the end offsets now, before the
		// case produces anything; otherwise records sent in the meantime could be skipped.
		partitions.forEach(consumer::position);
		return consumer;
	}

	private List<String> values(Consumer<Integer, String> consumer, int count) {
		// Polls for up to ten seconds until count records arrive and labels each with its topic,
		// so cases can compare across topics.
		return StreamSupport.stream(KafkaTestUtils.getRecords(consumer, Duration.ofSeconds(10), count).spliterator(), false)
				.map((ConsumerRecord<Integer, String> record) -> record.topic() + ":" + record.value()).toList();
	}
}
