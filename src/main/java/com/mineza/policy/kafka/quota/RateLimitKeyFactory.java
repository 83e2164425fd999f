/*
 * Builds the string that identifies which rate-limit bucket a Kafka exchange falls into, and
 * MetricsStorage uses it in its sensor names. Every key ends with the separator and the 'q' type
 * marker.
 */
package com.mineza.policy.kafka.quota;

import com.mineza.policy.kafka.quota.configuration.KafkaQuotaPolicyConfiguration;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

public class RateLimitKeyFactory {

    static final String ATTR_OAUTH_CLIENT_ID = "oauth.client_id";

    private static final char KEY_SEPARATOR = ':';
    private static final char RATE_LIMIT_TYPE = 'q';

    private RateLimitKeyFactory() {}

    public static String createRateLimitKey(final KafkaExecutionContext ctx, final KafkaQuotaPolicyConfiguration configuration) {
        StringBuilder key = new StringBuilder();

        // With useKeyOnly and a non-empty key, the evaluated key alone forms the bucket; a key
        // evaluating to "team-a" gives "team-a:q", so all callers resolving to it share one quota.
        if (configuration.useKeyOnly() && configuration.key() != null && !configuration.key().isEmpty()) {
            return key
                    .append(ctx.getTemplateEngine().evalNow(configuration.key(), String.class))
                    .append(KEY_SEPARATOR)
                    .append(RATE_LIMIT_TYPE)
                    .toString();
        }

        // Otherwise the identity is the plan followed directly by the user id with no separator,
        // else the OAuth client id, else the API id.
        String plan = ctx.getAttribute("gravitee.attribute.plan");
        if (plan != null) {
            key.append(plan)
                    .append(ctx.<String>getAttribute("gravitee.attribute.user-id"));
        } else {
            // Is OAuth2 token ?
            if (ctx.getAttributes().containsKey(ATTR_OAUTH_CLIENT_ID)) {
                key.append(ctx.<String>getAttribute(ATTR_OAUTH_CLIENT_ID));
            } else {
                key.append(ctx.<String>getAttribute("gravitee.attribute.api"));
            }
        }

        // A custom key is appended after the identity; plan "p1", user "u1" and key "k" give
        // "p1u1:k:q".
        if (configuration.key() != null && !configuration.key().isEmpty()) {
            key.append(KEY_SEPARATOR)
                    .append(ctx.getTemplateEngine().evalNow(configuration.key(), String.class));
        }

        return key
                .append(KEY_SEPARATOR)
                .append(RATE_LIMIT_TYPE)
                .toString();
    }
}
