package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * REST response carrying system version, build and capability information.
 *
 * <p>Null fields are omitted from the serialized output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SystemInfoResponse(
        String version,
        int major,
        int minor,
        int patch,
        boolean dirty,
        @Nullable String gitCommit,
        @Nullable String gitDescribe,
        @Nullable Instant buildTime,
        @Nullable Map<String, String> capabilities
) {
    /**
     * Only version is checked, and a null version throws with the message "version". The other
     * nullable fields are dropped from JSON by NON_NULL.
     */
    public SystemInfoResponse {
        Objects.requireNonNull(version, "version");
    }
}
