package io.gravitee.gateway.reactive.api.context.kafka;

import io.gravitee.el.TemplateEngine;
import io.reactivex.rxjava3.core.Completable;

import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for the gateway's API: one Kafka exchange of a client connection, with its attributes.
 */
public interface KafkaExecutionContext {

    KafkaRequest request();

    KafkaResponse response();

    KafkaNetworkController networkController();

    /** Queues an action that the gateway runs once the response exists. */
    void addActionOnResponse(Function<KafkaExecutionContext, Completable> action);

    int correlationId();

    <T> T getAttribute(String name);

    Map<String, Object> getAttributes();

    TemplateEngine getTemplateEngine();
}
