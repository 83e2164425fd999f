package io.gravitee.gateway;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaNetworkController;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaRequest;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaResponse;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.reactivex.rxjava3.core.Completable;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import org.apache.kafka.common.compress.Compression;
import org.apache.kafka.common.message.FetchRequestData;
import org.apache.kafka.common.message.FetchResponseData;
import org.apache.kafka.common.message.ProduceRequestData;
import org.apache.kafka.common.message.ProduceResponseData;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.SimpleRecord;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.FetchRequest;
import org.apache.kafka.common.requests.FetchResponse;
import org.apache.kafka.common.requests.ProduceRequest;
import org.apache.kafka.common.requests.ProduceResponse;

/**
 * Stand-in for the gateway that loads the policy, playing its part and no more. It reads the
 * policy's configuration JSON (the first argument), creates the policy class that
 * plugin.properties names, and runs that one policy on each line of standard input,
 * {@code produce BYTES [NAME=VALUE ...]} or {@code fetch BYTES [NAME=VALUE ...]}, where the pairs
 * are the connection's attributes. It prints the pause asked of the connection and the throttle
 * time left on the response.
 */
public class StandInGateway {

    public static void main(String[] args) throws Exception {
        Properties plugin = new Properties();
        plugin.load(StandInGateway.class.getResourceAsStream("/plugin.properties"));
        Constructor<?> constructor = Class.forName(plugin.getProperty("class")).getConstructors()[0];
        Object configuration = new ObjectMapper().readValue(new File(args[0]), constructor.getParameterTypes()[0]);
        KafkaPolicy policy = (KafkaPolicy) constructor.newInstance(configuration);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        int correlationId = 0;
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (!line.trim().matches("(produce|fetch)\\s+\\d+(\\s+[^\\s=]+=\\S*)*")) {
                System.out.println("expected: produce|fetch BYTES [NAME=VALUE ...]");
                continue;
            }
            Map<String, Object> attributes = new HashMap<>();
            for (int i = 2; i < words.length; i++) {
                String[] pair = words[i].split("=", 2);
                attributes.put(pair[0], pair[1]);
            }
            MemoryRecords records = MemoryRecords.withRecords(Compression.NONE, new SimpleRecord(new byte[Integer.parseInt(words[1])]));
            Exchange exchange = new Exchange(++correlationId, attributes);
            if (words[0].equals("produce")) {
                ProduceRequestData data = new ProduceRequestData().setAcks((short) 1).setTimeoutMs(30000);
                data.topicData().add(new ProduceRequestData.TopicProduceData().setName("topic").setPartitionData(List.of(
                        new ProduceRequestData.PartitionProduceData().setRecords(records))));
                exchange.request = new ProduceRequest(data, (short) 9);
                policy.onMessageRequest(exchange).blockingAwait();
                // The broker's answer comes back: the actions queued for it run now.
                exchange.response = new ProduceResponse(new ProduceResponseData());
                for (Function<KafkaExecutionContext, Completable> action : exchange.actionsOnResponse) {
                    action.apply(exchange).blockingAwait();
                }
            } else {
                exchange.request = new FetchRequest(new FetchRequestData(), (short) 12);
                exchange.response = FetchResponse.of(new FetchResponseData().setResponses(List.of(
                        new FetchResponseData.FetchableTopicResponse().setTopic("topic").setPartitions(List.of(
                                new FetchResponseData.PartitionData().setRecords(records))))));
                policy.onMessageResponse(exchange).blockingAwait();
            }
            System.out.printf("%s %s: pause %s, throttle time %dms%n", words[0], words[1],
                    exchange.pause == null ? "none" : exchange.pause.toMillis() + "ms", exchange.response.throttleTimeMs());
        }
    }

    /** One message of a client connection, as the gateway hands it to the policy. */
    private static class Exchange implements KafkaMessageExecutionContext, KafkaExecutionContext, KafkaNetworkController {

        private final int correlationId;
        private final Map<String, Object> attributes;
        private final List<Function<KafkaExecutionContext, Completable>> actionsOnResponse = new ArrayList<>();
        private AbstractRequest request;
        private AbstractResponse response;
        private Duration pause;

        Exchange(int correlationId, Map<String, Object> attributes) {
            this.correlationId = correlationId;
            this.attributes = attributes;
        }

        @Override
        public KafkaExecutionContext executionContext() {
            return this;
        }

        @Override
        public KafkaRequest request() {
            return new KafkaRequest(request);
        }

        @Override
        public KafkaResponse response() {
            return new KafkaResponse(response);
        }

        @Override
        public KafkaNetworkController networkController() {
            return this;
        }

        @Override
        public void pause(Duration duration) {
            pause = duration;
        }

        @Override
        public void addActionOnResponse(Function<KafkaExecutionContext, Completable> action) {
            actionsOnResponse.add(action);
        }

        @Override
        public int correlationId() {
            return correlationId;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getAttribute(String name) {
            return (T) attributes.get(name);
        }

        @Override
        public Map<String, Object> getAttributes() {
            return attributes;
        }

        @Override
        public TemplateEngine getTemplateEngine() {
            return new TemplateEngine(this);
        }
    }
}
