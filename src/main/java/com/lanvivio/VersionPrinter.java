/*
 * Builds the one-line version banner from the manifest tied to Main, with commit, build time and
 * describe text falling back to unknown when absent.
 */
package com.lanvivio;

import java.time.Instant;
import java.util.Optional;

final class VersionPrinter {

    private VersionPrinter() {
    }

    /**
     * The lanvivio.version system property, when not blank, overrides the manifest version.
     */
    static String[] buildVersionLines() {
        // Only the manifest whose Main-Class is Main is used, so manifests of other JARs on the
        // class path are ignored.
        ManifestMetadata metadata = ManifestMetadata.load(Main.class);
        String version = Optional.ofNullable(System.getProperty("lanvivio.version"))
                .filter(v -> !v.isBlank())
                .orElse(metadata.getImplementationVersion().orElse("unknown"));
        String commit = metadata.getBuildCommitSha().orElse("unknown");
        String buildTime = metadata.getBuildTimestamp()
                .map(Instant::toString)
                .orElse("unknown");
        // When the manifest has no describe value, GitDescribeResolver.describeFromWorkingDir is
        // asked before falling back.
        String describe = metadata.getGitDescribe()
                .or(GitDescribeResolver::describeFromWorkingDir)
                .orElse("unknown");

        // If none of the three extra details is known, only the version is printed; the array
        // always holds one line.
        if ("unknown".equals(commit) && "unknown".equals(buildTime) && "unknown".equals(describe)) {
            return new String[] {
                    String.format("LanviVio Server %s", version)
            };
        }

        return new String[] {
                String.format(
                        "LanviVio Server %s (describe: %s, commit: %s, built: %s)",
                        version,
                        describe,
                        commit,
                        buildTime
                )
        };
    }
}
