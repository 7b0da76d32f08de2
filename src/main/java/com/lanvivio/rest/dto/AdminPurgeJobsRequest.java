/*
 * Filter for the admin job purge; every field is nullable, including the status list and the
 * limit.
 */
package com.lanvivio.rest.dto;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record AdminPurgeJobsRequest(
    @Nullable String olderThan,
    @Nullable List<String> statuses,
    @Nullable Boolean dryRun,
    @Nullable Integer limit
) {}
