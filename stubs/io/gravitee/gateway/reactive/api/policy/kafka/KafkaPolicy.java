package io.gravitee.gateway.reactive.api.policy.kafka;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.reactivex.rxjava3.core.Completable;

/**
 * Stand-in for the gateway's API: a policy run on each Kafka request and response.
 */
public interface KafkaPolicy {

    String id();

    Completable onMessageRequest(KafkaMessageExecutionContext ctx);

    Completable onMessageResponse(KafkaMessageExecutionContext ctx);
}
