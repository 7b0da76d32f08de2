/*
 * Answers the server-info RPC from build details fixed at construction: the version string is
 * split into major, minor and patch numbers, a dirty flag is derived from the version and describe
 * text, and capabilities, commit, describe and build time are copied into one response before the
 * call is completed.
 */
package com.lanvivio;

import com.google.protobuf.util.Timestamps;

import lanvivio.v1.System.GetServerInfoRequest;
import lanvivio.v1.System.GetServerInfoResponse;
import lanvivio.v1.SystemServiceGrpc;

import io.grpc.stub.StreamObserver;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SystemServiceImpl extends SystemServiceGrpc.SystemServiceImplBase {

    /**
     * Requires three dot-separated digit runs at the start and allows any suffix, so 1.4.2-rc1
     * matches with groups 1, 4 and 2.
     */
    private static final Pattern SEMVER_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+).*$");

    private final String version;
    private final Optional<String> gitCommit;
    private final Optional<String> gitDescribe;
    private final Optional<Instant> buildTime;
    private final Map<String, String> capabilities;

    public SystemServiceImpl(
            Optional<String> version,
            Optional<String> gitCommit,
            Optional<String> gitDescribe,
            Optional<Instant> buildTime,
            Map<String, String> capabilities
    ) {
        // An empty or blank version becomes 0.0.0-dev, so the version field is never blank.
        this.version = version.filter(s -> !s.isBlank()).orElse("0.0.0-dev");
        this.gitCommit = Objects.requireNonNull(gitCommit, "gitCommit");
        this.gitDescribe = Objects.requireNonNull(gitDescribe, "gitDescribe");
        this.buildTime = Objects.requireNonNull(buildTime, "buildTime");
        this.capabilities = Map.copyOf(Objects.requireNonNull(capabilities, "capabilities"));
    }

    @Override
    public void getServerInfo(GetServerInfoRequest request, StreamObserver<GetServerInfoResponse> responseObserver) {
        Matcher matcher = SEMVER_PATTERN.matcher(version);
        int major = 0;
        int minor = 0;
        int patch = 0;
        if (matcher.matches()) {
            // A digit run too large for int, such as 99999999999, throws here and resets all three
            // parts to zero.
            try {
                major = Integer.parseInt(matcher.group(1));
                minor = Integer.parseInt(matcher.group(2));
                patch = Integer.parseInt(matcher.group(3));
            } catch (NumberFormatException ignored) {
                major = minor = patch = 0;
            }
        }

        // Dirty when either the version or the describe text contains the word, e.g. a describe
        // ending in -dirty.
        boolean dirty = version.contains("dirty");
        if (!dirty) {
            dirty = gitDescribe.map(desc -> desc.contains("dirty")).orElse(false);
        }

        GetServerInfoResponse.Builder builder = GetServerInfoResponse.newBuilder()
                .setVersion(version)
                .setMajor(major)
                .setMinor(minor)
                .setPatch(patch)
                .setDirty(dirty)
                .putAllCapabilities(capabilities);

        gitCommit.ifPresent(builder::setGitCommit);
        // Without a describe value, the version string is sent in its place.
        gitDescribe
                .or(() -> Optional.of(version))
                .ifPresent(builder::setGitDescribe);

        // Converting through epoch millis drops any sub-millisecond precision.
        buildTime.ifPresent(instant ->
                builder.setBuildTime(Timestamps.fromMillis(instant.toEpochMilli()))
        );

        responseObserver.onNext(builder.build());
        responseObserver.onCompleted();
    }
}
