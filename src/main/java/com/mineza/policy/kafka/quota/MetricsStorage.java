/*
 * Keeps one Kafka Metrics registry holding byte-rate sensors, one per rate-limit key and
 * direction, created lazily on first use. Sensor names combine a producer or consumer prefix with
 * the key from RateLimitKeyFactory. The configured limit is resolved to bytes per second and
 * becomes the sensor's upper-bound quota over a one-second window. A limit that cannot be resolved
 * yields a sensor with no quota.
 */
package com.mineza.policy.kafka.quota;

import com.mineza.policy.kafka.quota.configuration.KafkaQuotaPolicyConfiguration;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Quota;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.Rate;
import org.apache.kafka.common.utils.Time;

@Slf4j
public class MetricsStorage {

    static final String PRODUCER_TOPIC_METRIC_GROUP_NAME = "producer-topic-metrics";
    static final String CONSUMER_TOPIC_METRIC_GROUP_NAME = "consumer-topic-metrics";

    private final Metrics metrics;

    public MetricsStorage() {
        // The last argument disables sensor expiration, so sensors created here stay registered
        // for the life of this storage.
        this.metrics = new Metrics(new MetricConfig(), Collections.emptyList(), Time.SYSTEM, false);
    }

    public Sensor getOrCreateProduceSensor(final KafkaExecutionContext ctx, final KafkaQuotaPolicyConfiguration configuration) {
        String name = "producer-sensor#" + RateLimitKeyFactory.createRateLimitKey(ctx, configuration);
        Sensor sensor = metrics.getSensor(name);
        if (null == sensor) {
            // The rate is resolved only when the sensor is first created; a later change in a
            // dynamic limit for an existing key is not picked up.
            int rate = getRate(ctx, configuration.limit());
            sensor = createSensor(name, rate, PRODUCER_TOPIC_METRIC_GROUP_NAME);
        }

        return sensor;
    }

    public Sensor getOrCreateFetchSensor(final KafkaExecutionContext ctx, final KafkaQuotaPolicyConfiguration configuration) {
        String name = "consumer-sensor#" + RateLimitKeyFactory.createRateLimitKey(ctx, configuration);
        Sensor sensor = metrics.getSensor(name);
        if (null == sensor) {
            int rate = getRate(ctx, configuration.limit());
            sensor = createSensor(name, rate, CONSUMER_TOPIC_METRIC_GROUP_NAME);
        }

        return sensor;
    }

    private Sensor createSensor(String name, int rate, String groupName) {
        log.debug("Create sensor '{}' in group '{}' with rate '{}'", name, groupName, rate);
        // A negative rate means no quota, so the sensor only measures; otherwise the upper bound
        // is bytes per second sampled over one-second windows.
        Sensor sensor = metrics.sensor(
                name,
                new MetricConfig().timeWindow(1, TimeUnit.SECONDS).quota(rate < 0 ? null : Quota.upperBound(rate)));
        // sensor.add throws IllegalArgumentException when a metric with this name is already
        // registered; it is ignored so the existing metric stays in place.
        try {
            sensor.add(
                new MetricName("byte-rate", groupName, "The average number of bytes sent per second for a topic.", Collections.singletonMap("sensor", name)),
                new Rate());
        } catch (IllegalArgumentException e) {
            // metric already exists
        }
        return sensor;
    }

    /**
     * A static value takes precedence; otherwise dynamicValue is evaluated through the template
     * engine. The result is -1 when neither yields a number. Kilobytes multiply by 1024 and
     * Megabytes by 1024*1024, so 5 Kilobytes gives 5120. The arithmetic is int, so values above
     * 2047 Megabytes overflow.
     */
    private int getRate(KafkaExecutionContext ctx, KafkaQuotaPolicyConfiguration.Limit limit) {
        Integer value = limit.value();
        if (value == null) {
            value = ctx.getTemplateEngine().evalNow(limit.dynamicValue(), Integer.class);
        }

        if (value == null) {
            log.error("Rate value is invalid, no rate will be applied. (value: {})", value);
            return -1;
        }

        if (limit.unit() != null) {
            if (KafkaQuotaPolicyConfiguration.Unit.Kilobytes.equals(limit.unit())) {
                return value * 1024;
            } else if (KafkaQuotaPolicyConfiguration.Unit.Megabytes.equals(limit.unit())) {
                return value * 1024 * 1024;

            }
        }
        return value;
    }
}
