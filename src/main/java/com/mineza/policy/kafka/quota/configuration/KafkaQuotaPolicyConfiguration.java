/*
 * Holds the policy settings: an optional key expression, whether that key alone selects the
 * bucket, and the limit as a fixed value or dynamicValue expression with a unit. The no-arg
 * constructor leaves key and limit null.
 */
package com.mineza.policy.kafka.quota.configuration;

import io.gravitee.policy.api.PolicyConfiguration;

public record KafkaQuotaPolicyConfiguration(
    String key,
    boolean useKeyOnly,
    Limit limit
) implements PolicyConfiguration {

    public KafkaQuotaPolicyConfiguration() {
        this(null, false, null);
    }

    public enum Unit {Bytes, Kilobytes, Megabytes}

    public record Limit(Integer value, String dynamicValue, Unit unit) {
        public Limit(Integer value, Unit unit) {
            this(value, null, unit);
        }
    }


}
