/*
 * Tests the Kafka quota policy against a mocked gateway context, with one shared policy that
 * allows 1 KB per second. The helpers build produce requests or fetch responses with one record
 * batch for each size given. They run the policy on them and wait for it to finish. The tests then
 * check pauses sent to the network controller, throttle times written to responses, and the
 * rate-limit keys and byte bounds the policy derives. The attributes map is live state that tests
 * change between calls, and repeated calls within one test add up against the same budget.
 */
package com.mineza.policy.kafka.quota;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.mineza.policy.kafka.quota.configuration.KafkaQuotaPolicyConfiguration;
import com.mineza.policy.kafka.quota.configuration.KafkaQuotaPolicyConfiguration.Limit;
import com.mineza.policy.kafka.quota.configuration.KafkaQuotaPolicyConfiguration.Unit;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaNetworkController;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaRequest;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaResponse;
import io.reactivex.rxjava3.core.Completable;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.apache.kafka.common.compress.Compression;
import org.apache.kafka.common.message.FetchRequestData;
import org.apache.kafka.common.message.FetchResponseData;
import org.apache.kafka.common.message.ProduceRequestData;
import org.apache.kafka.common.message.ProduceResponseData;
import org.apache.kafka.common.metrics.QuotaViolationException;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.SimpleRecord;
import org.apache.kafka.common.requests.FetchRequest;
import org.apache.kafka.common.requests.FetchResponse;
import org.apache.kafka.common.requests.ProduceRequest;
import org.apache.kafka.common.requests.ProduceResponse;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class KafkaQuotaPolicyTest {

    /**
     * This must be a mutable copy because tests put and remove entries; plan p1 and user-id u1
     * form the "p1u1" caller prefix expected in the key tests.
     */
    private final Map<String, Object> attributes = new HashMap<>(Map.of("gravitee.attribute.plan", "p1", "gravitee.attribute.user-id", "u1"));
    private final KafkaExecutionContext ctx = mock(KafkaExecutionContext.class);
    private final KafkaNetworkController networkController = mock(KafkaNetworkController.class);
    private final KafkaQuotaPolicy policy = new KafkaQuotaPolicy(new KafkaQuotaPolicyConfiguration(null, false, new Limit(1, Unit.Kilobytes)));

    /**
     * The mocks are stubbed here, so JUnit's new instance per test gives each test fresh mocks and
     * a fresh policy budget. getAttribute reads the live map, so later puts are seen. The template
     * engine is bound to ctx, so #context.attributes resolves through getAttributes.
     */
    KafkaQuotaPolicyTest() {
        when(ctx.getAttributes()).thenReturn(attributes);
        when(ctx.getAttribute(any())).thenAnswer(call -> attributes.get(call.<String>getArgument(0)));
        when(ctx.getTemplateEngine()).thenReturn(new TemplateEngine(ctx));
        when(ctx.networkController()).thenReturn(networkController);
    }

    /** One record batch a partition, of about each size given. */
    private static List<MemoryRecords> batches(int... bytes) {
        // Each size is a payload of zero bytes, and the batch adds its own header bytes, so a
        // batch is somewhat larger than the number given.
        return IntStream.of(bytes).mapToObj(size -> MemoryRecords.withRecords(Compression.NONE, new SimpleRecord(new byte[size]))).toList();
    }

    private void produce(int... bytes) {
        ProduceRequestData data = new ProduceRequestData();
        data.topicData().add(new ProduceRequestData.TopicProduceData().setPartitionData(batches(bytes).stream()
                .map(records -> new ProduceRequestData.PartitionProduceData().setRecords(records)).toList()));
        when(ctx.request()).thenReturn(new KafkaRequest(new ProduceRequest(data, (short) 9)));
        // blockingAwait makes the policy's Completable finish before any verification runs.
        policy.onMessageRequest(() -> ctx).blockingAwait();
    }

    private FetchResponse fetch(int... bytes) {
        FetchResponse response = FetchResponse.of(new FetchResponseData().setResponses(List.of(
                new FetchResponseData.FetchableTopicResponse().setPartitions(batches(bytes).stream()
                        .map(records -> new FetchResponseData.PartitionData().setRecords(records)).toList()))));
        when(ctx.request()).thenReturn(new KafkaRequest(new FetchRequest(new FetchRequestData(), (short) 12)));
        when(ctx.response()).thenReturn(new KafkaResponse(response));
        policy.onMessageResponse(() -> ctx).blockingAwait();
        // The policy writes the throttle time onto this same response object, so callers read it
        // from the returned value.
        return response;
    }

    private long pausedMillis() {
        ArgumentCaptor<Duration> pause = ArgumentCaptor.forClass(Duration.class);
        // verify defaults to times(1), so this fails if the connection was paused zero times or
        // more than once.
        verify(networkController).pause(pause.capture());
        return pause.getValue().toMillis();
    }

    @Test
    @SuppressWarnings("unchecked")
    void pausesProducerPastQuotaAndSetsThrottleTimeOnProduceResponse() {
        // Two 300-byte payloads stay under the 1024-byte budget, so there is no pause and no
        // response action is queued.
        produce(300, 300);
        verify(networkController, never()).pause(any());
        verify(ctx, never()).addActionOnResponse(any());

        // The third 300-byte payload is expected to cross the quota. The policy pauses the
        // connection and queues an action, which is then run against a produce response made here.
        produce(300);
        ArgumentCaptor<Function<KafkaExecutionContext, Completable>> action = ArgumentCaptor.forClass(Function.class);
        verify(ctx).addActionOnResponse(action.capture());
        // A spy is used so that the call to notifyChange can be verified after the action sets the
        // throttle time.
        KafkaResponse response = spy(new KafkaResponse(new ProduceResponse(new ProduceResponseData())));
        when(ctx.response()).thenReturn(response);
        action.getValue().apply(ctx).blockingAwait();
        assertEquals(pausedMillis(), response.response().throttleTimeMs());
        verify(response).notifyChange();
    }

    @Test
    void pausesConsumerPastQuotaAndSetsThrottleTimeOnFetchResponse() {
        assertEquals(0, fetch(300, 300).throttleTimeMs());
        FetchResponse response = fetch(300);
        assertEquals(pausedMillis(), response.throttleTimeMs());
    }

    @Test
    void keepsSeparateBudgetsPerCallerAndDirection() {
        // Trace: u1 produces 600 bytes, then 600 more, for 1200 bytes over 1024, which is pause 1.
        // The fetch of 600 draws on a separate budget for the other direction. u2 then starts from
        // zero, so its first 600 bytes still leave one pause, and its second 600 bytes make pause
        // 2.
        produce(600);
        produce(600);
        fetch(600);
        attributes.put("gravitee.attribute.user-id", "u2");
        produce(600);
        verify(networkController, times(1)).pause(any());
        produce(600);
        verify(networkController, times(2)).pause(any());
    }

    private String key(String key, boolean useKeyOnly) {
        // No limit is passed because building the key uses only the key template and the
        // useKeyOnly flag.
        return RateLimitKeyFactory.createRateLimitKey(ctx, new KafkaQuotaPolicyConfiguration(key, useKeyOnly, null));
    }

    @Test
    void buildsRateLimitKeyPerCaller() {
        attributes.put("tenant", "a");
        String tenant = "tenant-{#context.attributes['tenant']}";
        // The plan and user id are joined with no separator, then the evaluated key, then ":q".
        // useKeyOnly drops the caller prefix, and an empty key falls back to the prefix alone.
        assertEquals("p1u1:tenant-a:q", key(tenant, false));
        assertEquals("tenant-a:q", key(tenant, true));
        assertEquals("p1u1:q", key("", true));

        // Without a plan, the expected keys use the api attribute and ignore user-id. Once
        // oauth.client_id is present, it takes the place of the api.
        attributes.remove("gravitee.attribute.plan");
        attributes.put("gravitee.attribute.api", "api1");
        assertEquals("api1:q", key(null, false));
        attributes.put("oauth.client_id", "c1");
        assertEquals("c1:q", key(null, false));
    }

    private double bound(Limit limit) {
        Sensor sensor = new MetricsStorage().getOrCreateProduceSensor(ctx, new KafkaQuotaPolicyConfiguration(null, false, limit));
        // Recording Integer.MAX_VALUE bytes surely breaks any quota, and the exception's bound is
        // the resolved bytes-per-second limit. A new MetricsStorage keeps this sensor apart from
        // the policy's own.
        return assertThrows(QuotaViolationException.class, () -> sensor.record(Integer.MAX_VALUE)).bound();
    }

    @Test
    void resolvesLimitToBytesPerSecond() {
        attributes.put("quota", "2");
        String quota = "{#context.attributes['quota']}";
        // The fixed value 3 wins over the template's "2", giving 3 * 1024 = 3072.
        assertEquals(3 * 1024, bound(new Limit(3, quota, Unit.Kilobytes)));
        // With no fixed value, the template gives "2", and megabytes make it 2 * 1024 * 1024 =
        // 2097152.
        assertEquals(2 * 1024 * 1024, bound(new Limit(null, quota, Unit.Megabytes)));
        assertEquals(7, bound(new Limit(7, Unit.Bytes)));
    }

    @Test
    void appliesNoRateWhenLimitHasNoValue() {
        // The template reads an attribute that is not set, so the limit has no value, and the test
        // expects no pause at all.
        KafkaQuotaPolicy unlimited = new KafkaQuotaPolicy(new KafkaQuotaPolicyConfiguration(null, false, new Limit(null, "{#context.attributes['missing']}", Unit.Kilobytes)));
        when(ctx.request()).thenReturn(new KafkaRequest(new ProduceRequest(new ProduceRequestData(), (short) 9)));
        unlimited.onMessageRequest(() -> ctx).blockingAwait();
        verify(networkController, never()).pause(any());
    }
}
