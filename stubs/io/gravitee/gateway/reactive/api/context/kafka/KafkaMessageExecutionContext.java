package io.gravitee.gateway.reactive.api.context.kafka;

/**
 * Stand-in for the gateway's API: what a Kafka policy is handed for one message.
 */
public interface KafkaMessageExecutionContext {

    KafkaExecutionContext executionContext();
}
