package io.gravitee.gateway.reactive.api.context.kafka;

import org.apache.kafka.common.requests.AbstractResponse;

/**
 * Stand-in for the gateway's API: the Kafka response of an exchange.
 */
public record KafkaResponse(AbstractResponse response) {

    @SuppressWarnings("unchecked")
    public <T extends AbstractResponse> T delegate() {
        return (T) response;
    }

    /** Tells the gateway that the response changed; the stand-in gateway prints it as it is. */
    public void notifyChange() {}
}
