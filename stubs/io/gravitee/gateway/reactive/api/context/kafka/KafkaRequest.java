package io.gravitee.gateway.reactive.api.context.kafka;

import org.apache.kafka.common.requests.AbstractRequest;

/**
 * Stand-in for the gateway's API: the Kafka request of an exchange.
 */
public record KafkaRequest(AbstractRequest request) {

    @SuppressWarnings("unchecked")
    public <T extends AbstractRequest> T delegate() {
        return (T) request;
    }
}
