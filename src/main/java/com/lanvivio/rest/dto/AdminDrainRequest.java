/*
 * Admin drain request in which every field is optional and null means unset.
 */
package com.lanvivio.rest.dto;

import org.jspecify.annotations.Nullable;

public record AdminDrainRequest(
    @Nullable Integer timeoutSec,
    @Nullable String reason,
    @Nullable Boolean waitForQuiesce
) {}
