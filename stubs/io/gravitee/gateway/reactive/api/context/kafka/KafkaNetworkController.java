package io.gravitee.gateway.reactive.api.context.kafka;

import java.time.Duration;

/**
 * Stand-in for the gateway's API: controls the client connection of an exchange.
 */
public interface KafkaNetworkController {

    void pause(Duration duration);
}
