/*
 * Enforces byte-rate quotas on Kafka traffic through the gateway, measuring produce request
 * payloads on the way in and fetch response payloads on the way out. Each pass sums the record
 * bytes across all topics and partitions and records that total on a per-key sensor from the
 * shared MetricsStorage. The sensor throws QuotaViolationException once its one-second rate
 * exceeds the configured bound. On a violation the connection is paused for the computed throttle
 * time, and the same time is written into the Kafka response so the client backs off too. For
 * produce this write is deferred until a response exists.
 */
package com.mineza.policy.kafka.quota;

import com.mineza.policy.kafka.quota.configuration.KafkaQuotaPolicyConfiguration;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.reactivex.rxjava3.core.Completable;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.message.FetchResponseData;
import org.apache.kafka.common.message.ProduceRequestData;
import org.apache.kafka.common.metrics.QuotaViolationException;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.requests.FetchResponse;
import org.apache.kafka.common.requests.ProduceRequest;
import org.apache.kafka.server.quota.QuotaUtils;

@Slf4j
public class KafkaQuotaPolicy implements KafkaPolicy {

    /**
     * One storage per policy instance, so every message this instance handles with the same
     * rate-limit key feeds the same sensor and shares one measured rate.
     */
    private final MetricsStorage metricsStorage = new MetricsStorage();
    private final KafkaQuotaPolicyConfiguration configuration;

    public KafkaQuotaPolicy(final KafkaQuotaPolicyConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public String id() {
        return "kafka-quota";
    }

    @Override
    public Completable onMessageRequest(final KafkaMessageExecutionContext ctx) {
        return Completable.fromRunnable(() -> {
            KafkaExecutionContext executionContext = ctx.executionContext();
            Sensor sensor = metricsStorage.getOrCreateProduceSensor(executionContext, configuration);
            // The same timestamp is used for recording and for computing the throttle time, so the
            // delay is measured from the moment the bytes were counted.
            final long now = Instant.now().toEpochMilli();
            try {
                Objects.requireNonNull(sensor);

                int size = 0;

                ProduceRequest request = executionContext.request().delegate();
                for (ProduceRequestData.TopicProduceData item : request.data().topicData()) {
                    for (ProduceRequestData.PartitionProduceData partitionData : item.partitionData()) {
                        // Record batch sizes are summed across all partitions; for example,
                        // partitions of 300 and 700 bytes record 1000, and a request with no topic
                        // data records 0.
                        size += partitionData.records().sizeInBytes();
                    }
                }

                // Passing true makes the sensor check the windowed rate against the quota set in
                // MetricsStorage.createSensor and throw QuotaViolationException when it is
                // exceeded; a sensor created without a quota never throws here.
                sensor.record(size, now, true);
                log.trace("✅ Request Quota check all good for sensor {}", sensor.name());
            } catch (QuotaViolationException qve) {

                // QuotaUtils.throttleTime derives from the violation's value and bound how long to
                // wait until the rate falls back under the bound; the long result is narrowed to
                // int milliseconds.
                int throttlingTime = (int) QuotaUtils.throttleTime(qve, now);
                log.debug("❌ Request Quota check for sensor {}. Throttling: value[{}] bound{{}] Throttling[{}ms]", sensor.name(), qve.value(), qve.bound(), throttlingTime);
                executionContext.networkController().pause(Duration.ofMillis(throttlingTime));
                // At request time there is no produce response yet, so the throttle time is
                // attached through a callback that runs when the response is available.
                executionContext.addActionOnResponse(baseExecutionContext -> Completable.fromRunnable(() ->
                        applyThrottlingOnResponse(baseExecutionContext, throttlingTime)
                ));
            }
        });
    }

    /**
     * Writes the throttle time into the Kafka response through maybeSetThrottleTimeMs. It then
     * calls notifyChange so the context learns the response object was modified.
     */
    private void applyThrottlingOnResponse(KafkaExecutionContext ctx, int throttlingTime) {
        log.debug("Apply throttling on {}_RESPONSE, correlationId [{}].",
                ctx.request().delegate().apiKey(),
                ctx.correlationId());
        ctx.response().delegate().maybeSetThrottleTimeMs(throttlingTime);
        ctx.response().notifyChange();
    }

    @Override
    public Completable onMessageResponse(final KafkaMessageExecutionContext ctx) {
        return Completable.fromRunnable(() -> {
            KafkaExecutionContext executionContext = ctx.executionContext();
            // Fetch traffic uses a separate consumer-prefixed sensor, so produce and fetch rates
            // for the same key never count against each other.
            Sensor sensor = metricsStorage.getOrCreateFetchSensor(executionContext, configuration);
            final long now = Instant.now().toEpochMilli();
            try {
                Objects.requireNonNull(sensor);

                int size = 0;
                FetchResponse response = executionContext.response().delegate();
                for (FetchResponseData.FetchableTopicResponse item : response.data().responses()) {
                    for (FetchResponseData.PartitionData partitionData : item.partitions()) {
                        size += partitionData.records().sizeInBytes();
                    }
                }

                sensor.record(size, now, true);
                log.trace("✅ Response Quota check all good for sensor {}", sensor.name());
            } catch (QuotaViolationException qve) {
                int throttlingTime = (int) QuotaUtils.throttleTime(qve, now);
                log.debug("❌ Response Quota check for sensor {}. Throttling: value[{}] bound{{}] Throttling[{}]ms", sensor.name(), qve.value(), qve.bound(), throttlingTime);
                executionContext.networkController().pause(Duration.ofMillis(throttlingTime));
                // The fetch response is already in hand here, so the throttle time is applied to
                // it directly rather than deferred.
                applyThrottlingOnResponse(executionContext, throttlingTime);
            }
        });
    }
}
