/*
 * Turns the rate limit buckets defined in a license into Bucket4j buckets and a function that
 * picks the bucket for a request. Each definition becomes one Bucket with a single bandwidth built
 * from its capacity, refill policy, optional initial tokens and id, and it is paired with its
 * endpoint patterns in a Route. The returned function checks routes in license order and returns
 * the first match, or null when none match. Buckets are created once per factory call, so every
 * request routed to the same definition draws from one shared token pool. A missing refill policy
 * or refill duration throws IllegalArgumentException while the provider is being built.
 */
package com.lanvivio.ratelimit;

import ai.melteria.lanvivio.licensing.v1.License;
import ai.melteria.lanvivio.licensing.v1.LicensePayload;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.BandwidthBuilder;
import io.github.bucket4j.Bucket;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Builds a bucket provider from a validated {@link License}.
 */
public final class LicenseBucketProviderFactory {
  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private LicenseBucketProviderFactory() {}

  /**
   * Creates a bucket provider that maps a {@link RateLimiter.RequestContext} to the first
   * matching rate limit bucket defined on the license.
   *
   * @param license non-null license instance (expected to be valid)
   * @return bucket provider function (never null)
   */
  public static Function<RateLimiter.RequestContext, @Nullable Bucket> bucketProviderFromLicense(License license) {
    Objects.requireNonNull(license, "license");
    // A license without caps or with zero buckets yields a provider that always returns null,
    // meaning no request is limited.
    if (!license.getPayload().hasCaps() || license.getPayload().getCaps().getBucketsCount() == 0) {
      return request -> null;
    }

    List<Route> routes = new ArrayList<>();
    for (LicensePayload.RateLimitBucket bucketDefinition :
        license.getPayload().getCaps().getBucketsList()) {
      Bucket bucket = buildBucket(bucketDefinition);
      List<LicensePayload.EndpointPattern> patterns = bucketDefinition.getEndpointsList();
      // An empty endpoint list is stored as null, which Route treats as matching every request;
      // non-empty lists are copied into immutable snapshots.
      routes.add(new Route(bucket, patterns.isEmpty() ? null : List.copyOf(patterns)));
    }
    return
        request -> {
          // The first match wins: if a catch-all bucket comes before a bucket for service a.B,
          // calls to a.B are charged only to the catch-all.
          for (Route route : routes) {
            if (route.matches(request)) {
              return route.bucket();
            }
          }
          return null;
        };
  }

  private static Bucket buildBucket(LicensePayload.RateLimitBucket bucketDefinition) {
    Bandwidth bandwidth = buildBandwidth(bucketDefinition);
    return Bucket.builder().addLimit(bandwidth).build();
  }

  private static Bandwidth buildBandwidth(LicensePayload.RateLimitBucket bucketDefinition) {
    // Counts are read as unsigned 32-bit values, so a stored int of -1 becomes a capacity of
    // 4294967295 instead of a negative number.
    BandwidthBuilder.BandwidthBuilderBuildStage stage =
        applyRefill(
            Bandwidth.builder().capacity(Integer.toUnsignedLong(bucketDefinition.getCapacity())),
            bucketDefinition.getRefill());
    // Without initialTokens, Bucket4j starts the bucket full at its capacity.
    if (bucketDefinition.hasInitialTokens()) {
      stage = stage.initialTokens(Integer.toUnsignedLong(bucketDefinition.getInitialTokens()));
    }
    // A blank id is left off the bandwidth instead of being set as an empty identifier.
    if (!bucketDefinition.getId().isBlank()) {
      stage = stage.id(bucketDefinition.getId());
    }
    return stage.build();
  }

  private static BandwidthBuilder.BandwidthBuilderBuildStage applyRefill(
      BandwidthBuilder.BandwidthBuilderRefillStage builder, LicensePayload.RefillPolicy policy) {
    // A policy with no case set is rejected here, before the switch runs.
    if (policy == null || policy.getPolicyCase() == LicensePayload.RefillPolicy.PolicyCase.POLICY_NOT_SET) {
      throw new IllegalArgumentException("Rate limit bucket is missing refill policy");
    }
    return switch (policy.getPolicyCase()) {
      case GREEDY -> builder.refillGreedy(
          Integer.toUnsignedLong(policy.getGreedy().getTokens()),
          toDuration(policy.getGreedy().getPeriod()));
      case INTERVAL -> builder.refillIntervally(
          Integer.toUnsignedLong(policy.getInterval().getTokens()),
          toDuration(policy.getInterval().getPeriod()));
      // Aligned refills happen on period boundaries counted from the given epoch-millisecond first
      // refill time, not from when the bucket was built.
      case INTERVAL_ALIGNED -> builder.refillIntervallyAligned(
          Integer.toUnsignedLong(policy.getIntervalAligned().getTokens()),
          toDuration(policy.getIntervalAligned().getPeriod()),
          Instant.ofEpochMilli(policy.getIntervalAligned().getFirstRefillTimeEpochMs()));
      // Same alignment as above, but Bucket4j sets the starting tokens in proportion to how much
      // of the current period is left.
      case INTERVAL_ALIGNED_ADAPTIVE -> builder.refillIntervallyAlignedWithAdaptiveInitialTokens(
          Integer.toUnsignedLong(policy.getIntervalAlignedAdaptive().getTokens()),
          toDuration(policy.getIntervalAlignedAdaptive().getPeriod()),
          Instant.ofEpochMilli(policy.getIntervalAlignedAdaptive().getFirstRefillTimeEpochMs()));
      // Already rejected above; it is listed so that the switch covers every case.
      case POLICY_NOT_SET -> throw new IllegalStateException("Unexpected refill policy state");
    };
  }

  private static Duration toDuration(LicensePayload.Duration protoDuration) {
    if (protoDuration == null || protoDuration.getUnit() == LicensePayload.DurationUnit.DURATION_UNIT_UNSPECIFIED) {
      throw new IllegalArgumentException("Refill duration must be specified");
    }
    long value = protoDuration.getValue();
    return
        switch (protoDuration.getUnit()) {
          case NANOSECONDS -> Duration.ofNanos(value);
          // Microseconds are scaled to nanoseconds (5 becomes 5000); multiplyExact throws
          // ArithmeticException on overflow instead of wrapping.
          case MICROSECONDS -> Duration.ofNanos(Math.multiplyExact(value, 1000));
          case MILLISECONDS -> Duration.ofMillis(value);
          case SECONDS -> Duration.ofSeconds(value);
          case MINUTES -> Duration.ofMinutes(value);
          case HOURS -> Duration.ofHours(value);
          case DAYS -> Duration.ofDays(value);
          // UNRECOGNIZED is the protobuf value for an enum number this code does not know, and it
          // is rejected like an unspecified unit.
          case DURATION_UNIT_UNSPECIFIED, UNRECOGNIZED -> {
            throw new IllegalArgumentException("Unsupported duration unit: " + protoDuration.getUnit());
          }
        };
  }

  /**
   * Pairs a bucket with its endpoint patterns; a null pattern list means the route applies to
   * every request.
   */
  private record Route(Bucket bucket, @Nullable List<LicensePayload.EndpointPattern> patterns) {
    Route {
      Objects.requireNonNull(bucket, "bucket");
    }

    boolean matches(RateLimiter.RequestContext ctx) {
      // No patterns means a catch-all route. Otherwise the route matches when any one of its
      // patterns matches.
      if (patterns == null || patterns.isEmpty()) {
        return true;
      }
      for (LicensePayload.EndpointPattern pattern : patterns) {
        if (matchesEndpoint(pattern, ctx)) {
          return true;
        }
      }
      return false;
    }
  }

  private static boolean matchesEndpoint(LicensePayload.EndpointPattern pattern, RateLimiter.RequestContext ctx) {
    // An absent service or method matcher means any, so a pattern naming only service a.B matches
    // every method of a.B.
    return matchesService(pattern.hasService() ? pattern.getService() : null, ctx.serviceName())
        && matchesMethod(pattern.hasMethod() ? pattern.getMethod() : null, ctx.methodName());
  }

  /**
   * MATCHER_NOT_SET acts like a wildcard; NAME requires exact, case-sensitive equality with the
   * service name.
   */
  private static boolean matchesService(LicensePayload.ServiceMatcher matcher, String serviceName) {
    if (matcher == null) {
      return true;
    }
    return switch (matcher.getMatcherCase()) {
      case WILDCARD -> true;
      case NAME -> matcher.getName().equals(serviceName);
      case MATCHER_NOT_SET -> true;
    };
  }

  /**
   * Follows the same rules as service matching, applied to the method name.
   */
  private static boolean matchesMethod(LicensePayload.@Nullable MethodMatcher matcher, String methodName) {
    if (matcher == null) {
      return true;
    }
    return switch (matcher.getMatcherCase()) {
      case WILDCARD -> true;
      case NAME -> matcher.getName().equals(methodName);
      case MATCHER_NOT_SET -> true;
    };
  }
}
