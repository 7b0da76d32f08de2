/*
 * Converts ping payload types between REST text, this enum and the protobuf enum. The two proto
 * conversions always return a constant, while fromString returns null for text it does not
 * recognise.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Ping;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * REST payload type, derived from {@code lanvivio.v1.Ping.PayloadType}.
 */
@OpenApiDescription("Payload types supported by ping operations")
@OpenApiName("PingPayloadType")
@ProtobufEquivalent(Ping.PayloadType.class)
public enum PayloadType {
    PAYLOAD_TYPE_UNSPECIFIED,TEXT,JSON,BINARY;

  /**
   * The default arm covers PAYLOAD_TYPE_UNSPECIFIED.
   */
  public Ping.PayloadType toProtoPayloadType() {
    return switch (this) {
      case TEXT -> Ping.PayloadType.PAYLOAD_TYPE_TEXT;
      case JSON -> Ping.PayloadType.PAYLOAD_TYPE_JSON;
      case BINARY -> Ping.PayloadType.PAYLOAD_TYPE_BINARY;
      default -> Ping.PayloadType.PAYLOAD_TYPE_UNSPECIFIED;
    };
  }

  public static @Nullable PayloadType fromString(@Nullable String payloadTypeStr) {
    if (payloadTypeStr == null) {
      return null;
    }
    // Locale.ROOT keeps upper-casing independent of the server locale, so "json" and
    // "payload_type_json" both give JSON.
    return switch (payloadTypeStr.toUpperCase(Locale.ROOT)) {
      case "TEXT", "PAYLOAD_TYPE_TEXT" -> TEXT;
      case "JSON", "PAYLOAD_TYPE_JSON" -> JSON;
      case "BINARY", "PAYLOAD_TYPE_BINARY" -> BINARY;
      case "UNSPECIFIED", "PAYLOAD_TYPE_UNSPECIFIED" ->  PAYLOAD_TYPE_UNSPECIFIED;
      // Null here, unlike UNSPECIFIED, lets callers tell unknown text from an explicit unspecified
      // value.
      default -> null;
    };
  }

  /**
   * A null argument maps to PAYLOAD_TYPE_UNSPECIFIED, as does any proto constant not listed below.
   */
  public static PayloadType fromProtoPayloadType(Ping.@Nullable PayloadType protoPayloadType) {
    if (protoPayloadType == null) {
        return PAYLOAD_TYPE_UNSPECIFIED;
    }
    return switch (protoPayloadType) {
      case PAYLOAD_TYPE_TEXT -> TEXT;
      case PAYLOAD_TYPE_JSON -> JSON;
      case PAYLOAD_TYPE_BINARY -> BINARY;
      default -> PAYLOAD_TYPE_UNSPECIFIED;
    };
  }
}
