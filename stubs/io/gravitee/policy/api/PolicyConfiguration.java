package io.gravitee.policy.api;

/**
 * Stand-in for the gateway's API: the type of a policy's configuration.
 */
public interface PolicyConfiguration {}
