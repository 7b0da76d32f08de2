/*
 * Runs git describe as a child process and returns its trimmed output, or empty. Every failure
 * gives an empty result instead of an exception: no git, no repository, a non-zero exit, a
 * timeout, an interrupt or blank output.
 */
package com.lanvivio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

/**
 * Runs {@code git describe} in the working directory, for builds whose manifest carries no git
 * description.
 */
final class GitDescribeResolver {

  private static final long TIMEOUT_SECONDS = 2;

  /**
   * Returns the output of {@code git describe --tags --always --dirty}, or empty when git is
   * missing, the directory is no repository, or the command fails or times out.
   */
  static Optional<String> describeFromWorkingDir() {
    Process process = null;
    try {
      process =
          new ProcessBuilder("git", "describe", "--tags", "--always", "--dirty")
              .redirectError(ProcessBuilder.Redirect.DISCARD)
              .start();
      // Closing stdin right away means git sees end of input if it ever reads it.
      process.getOutputStream().close();
      // The || short-circuits, so exitValue is read only after waitFor reports the process ended.
      // On a running process it would throw.
      if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS) || process.exitValue() != 0) {
        return Optional.empty();
      }
      try (InputStream output = process.getInputStream()) {
        String describe = new String(output.readAllBytes(), StandardCharsets.UTF_8).trim();
        return describe.isEmpty() ? Optional.empty() : Optional.of(describe);
      }
    } catch (IOException e) {
      Logger.debug("git describe unavailable: {}", e.getMessage());
      return Optional.empty();
    } catch (InterruptedException e) {
      // Restores the interrupt flag that waitFor cleared.
      Thread.currentThread().interrupt();
      return Optional.empty();
    } finally {
      if (process != null) {
        // Runs on every path, so a timed-out child never keeps running.
        process.destroyForcibly();
      }
    }
  }

  private GitDescribeResolver() {}
}
