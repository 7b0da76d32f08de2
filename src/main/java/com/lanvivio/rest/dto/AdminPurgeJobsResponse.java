/*
 * Counts of purged jobs, attempts and references, plus whether this was a dry run.
 */
package com.lanvivio.rest.dto;

public record AdminPurgeJobsResponse(
    long jobsPurged,
    long attemptsPurged,
    long referencesPurged,
    boolean dryRun
) {}
