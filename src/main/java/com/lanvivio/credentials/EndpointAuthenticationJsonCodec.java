/*
 * Converts endpoint authentication protos to and from JSON text, treating null or blank JSON and a
 * null proto as absent rather than as errors.
 */
package com.lanvivio.credentials;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import lanvivio.v1.Credentials;

import org.jspecify.annotations.Nullable;

/** Utilities for converting {@link Credentials.EndpointAuthentication} protos to/from JSON strings. */
public final class EndpointAuthenticationJsonCodec {
  /**
   * Unknown JSON fields are skipped instead of failing the parse, so JSON carrying extra fields
   * still loads.
   */
  private static final JsonFormat.Parser PARSER =
      JsonFormat.parser().ignoringUnknownFields();
  /**
   * Fields with no presence are written even when they hold default values, such as an empty
   * string or zero.
   */
  private static final JsonFormat.Printer PRINTER =
      JsonFormat.printer().alwaysPrintFieldsWithNoPresence();

  private EndpointAuthenticationJsonCodec() {}

  public static Credentials.@Nullable EndpointAuthentication parse(@Nullable String json)
      throws InvalidProtocolBufferException {
    if (json == null || json.isBlank()) {
      return null;
    }
    var builder = Credentials.EndpointAuthentication.newBuilder();
    PARSER.merge(json, builder);
    return builder.build();
  }

  public static @Nullable String print(Credentials.@Nullable EndpointAuthentication auth)
      throws InvalidProtocolBufferException {
    if (auth == null) {
      return null;
    }
    return PRINTER.print(auth);
  }
}
