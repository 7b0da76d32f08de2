/*
 * Builds, once at class load, the protobuf file descriptor for a licensing schema and the
 * reflection tables for each message in it. The static block first checks the protobuf runtime
 * version and then parses the serialized descriptor held in string literals, with the descriptor
 * of google.protobuf.Any as its dependency. It then looks up each message descriptor by position:
 * two top-level messages, LicensePayload and License, plus seventeen types nested in
 * LicensePayload. It pairs each descriptor with a FieldAccessorTable of camel-case field names.
 * Code in the same package reads the package-private static fields, and getDescriptor exposes the
 * file descriptor.
 */
package ai.melteria.lanvivio.licensing.v1;

/**
 * Holds only static state set in the static initializer, and the private constructor keeps anyone
 * from creating an instance, so every reader sees the one set of descriptors built at class load.
 */
public final class LicenseOuterClass {
  private LicenseOuterClass() {}
  /**
   * The body is empty, so this call adds nothing to the registry; callers can still invoke it like
   * the same method on any other schema holder.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * This overload takes the full ExtensionRegistry and hands it to the lite overload, which also
   * has no effect.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast to ExtensionRegistryLite makes Java pick the other overload; without it, this call
    // would resolve to this same method and recurse until the stack overflows.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Each message type gets a pair of fields like this one: a descriptor and a FieldAccessorTable.
   * All of them are final, so Java requires the static block to assign each one exactly once
   * before class initialization ends.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_licensing_v1_LicensePayload_fieldAccessorTable;
  /**
   * EnforcementCaps is the first type nested in LicensePayload; its accessor table names Buckets
   * and StorageLimits.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_EnforcementCaps_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_licensing_v1_LicensePayload_EnforcementCaps_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_TelemetryConfig_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_licensing_v1_LicensePayload_TelemetryConfig_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_RateLimitBucket_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_licensing_v1_LicensePayload_RateLimitBucket_fieldAccessorTable;
  /**
   * The RefillPolicy pair; its accessor table lists four field names plus the oneof name Policy.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_RefillPolicy_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_licensing_v1_LicensePayload_RefillPolicy_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_GreedyRefill_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_licensing_v1_LicensePayload_GreedyRefill_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_IntervalRefill_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_licensing_v1_LicensePayload_IntervalRefill_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_IntervalAlignedRefill_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_licensing_v1_LicensePayload_IntervalAlignedRefill_fieldAccessorTable;
  /**
   * The descriptor field name has no other use here than naming the static slot; the lookup that
   * fills it goes by position in the static block, not by this name.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_IntervalAlignedAdaptiveRefill_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_licensing_v1_LicensePayload_IntervalAlignedAdaptiveRefill_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_Duration_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_licensing_v1_LicensePayload_Duration_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_EndpointPattern_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_licensing_v1_LicensePayload_EndpointPattern_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_ServiceMatcher_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_licensing_v1_LicensePayload_ServiceMatcher_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_MethodMatcher_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_licensing_v1_LicensePayload_MethodMatcher_fieldAccessorTable;
  /**
   * WildcardMatcher's accessor table is built with an empty name array, so the message carries no
   * fields that reflection can reach.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_WildcardMatcher_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_licensing_v1_LicensePayload_WildcardMatcher_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_StorageLimit_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_licensing_v1_LicensePayload_StorageLimit_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_DatabaseSize_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_licensing_v1_LicensePayload_DatabaseSize_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_TableSize_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_licensing_v1_LicensePayload_TableSize_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_LicensePayload_RowCount_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_licensing_v1_LicensePayload_RowCount_fieldAccessorTable;
  /**
   * License is looked up from the file's top-level message list, not from LicensePayload's nested
   * types, unlike every pair declared above it except the first.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lanvivio_licensing_v1_License_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lanvivio_licensing_v1_License_fieldAccessorTable;

  /**
   * Returns the descriptor assigned in the static block. Java runs that block before any static
   * method of the class can run, so callers never see it unset, unless initialization threw, in
   * which case the class is unusable.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Not final, but it is assigned only once, in the static block; later lookups in that block read
   * it back through getDescriptor().
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // This check runs before anything else in the static block. If the linked protobuf runtime
    // does not match what this class expects, it throws, class initialization fails, and no
    // descriptor is built.
    com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
      com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
      4,
      31,
      1,
      "",
      LicenseOuterClass.class.getName());
    // The serialized descriptor is split into many literals joined with +. Each char stands for
    // one byte through octal escapes, and the protobuf library turns the chars back into bytes
    // before parsing.
    java.lang.String[] descriptorData = {
      "\n#lanvivio/licensing/v1/license.proto\022\025la" +
      "nvivio.licensing.v1\032\031google/protobuf/any." +
      "proto\"\361\027\n\016LicensePayload\022\022\n\nlicense_id\030\001" +
      " \001(\t\022\024\n\014product_code\030\002 \001(\t\022\016\n\006issuer\030\003 \001" +
      "(\t\022\024\n\014partner_name\030\004 \001(\t\022\031\n\021end_customer" +
      "_name\030\005 \001(\t\022\031\n\021partner_order_ref\030\006 \001(\t\022\033" +
      "\n\023not_before_epoch_ms\030\n \001(\003\022\032\n\022not_after" +
      "_epoch_ms\030\013 \001(\003\022\032\n\022offline_grace_days\030\014 " +
      "\001(\r\022\026\n\016revocation_api\030\r \001(\t\022\032\n\022telemetry" +
      "_required\030\016 \001(\010\022\034\n\024report_interval_days\030" +
      "\017 \001(\r\022\027\n\017issued_by_email\030\020 \001(\t\022C\n\004caps\030\024" +
      " \001(\01325.lanvivio.licensing.v1.LicensePayloa" +
      "d.EnforcementCaps\022O\n\020telemetry_config\030\025 " +
      "\001(\01325.lanvivio.licensing.v1.LicensePayload" +
      ".TelemetryConfig\022-\n\017partner_payload\030d \001(\013" +
      "2\024.google.protobuf.Any\032\245\001\n\017EnforcementC" +
      "aps\022F\n\007buckets\030\001 \003(\01325.lanvivio.licensing." +
      "v1.LicensePayload.RateLimitBucket\022J\n\016sto" +
      "rage_limits\030\002 \003(\01322.lanvivio.licensing.v1." +
      "LicensePayload.StorageLimit\032@\n\017Telemetry" +
      "Config\022\030\n\020telemetry_secret\030\001 \001(\014\022\023\n\013hmac" +
      "_key_id\030\002 \001(\r\032\355\001\n\017RateLimitBucket\022\n\n\002id\030" +
      "\001 \001(\t\022\020\n\010capacity\030\002 \001(\r\022B\n\006refill\030\003 \001(\0132" +
      "2.lanvivio.licensing.v1.LicensePayload.Ref" +
      "illPolicy\022\033\n\016initial_tokens\030\004 \001(\rH\000\210\001\001\022H" +
      "\n\tendpoints\030\005 \003(\01325.lanvivio.licensing.v1." +
      "LicensePayload.EndpointPatternB\021\n\017_initi" +
      "al_tokens\032\353\002\n\014RefillPolicy\022D\n\006greedy\030\001 \001" +
      "(\01322.lanvivio.licensing.v1.LicensePayload." +
      "GreedyRefillH\000\022H\n\010interval\030\002 \001(\01324.lanvi" +
      "vio.licensing.v1.LicensePayload.IntervalRe" +
      "fillH\000\022W\n\020interval_aligned\030\003 \001(\0132;.lanviv" +
      "io.licensing.v1.LicensePayload.IntervalAli" +
      "gnedRefillH\000\022h\n\031interval_aligned_adaptiv" +
      "e\030\004 \001(\0132C.lanvivio.licensing.v1.LicensePay" +
      "load.IntervalAlignedAdaptiveRefillH\000B\010\n\006" +
      "policy\032^\n\014GreedyRefill\022\016\n\006tokens\030\001 \001(\r\022>" +
      "\n\006period\030\002 \001(\0132..lanvivio.licensing.v1.Lic" +
      "ensePayload.Duration\032`\n\016IntervalRefill\022\016\n" +
      "\006tokens\030\001 \001(\r\022>\n\006period\030\002 \001(\0132..lanvivio." +
      "licensing.v1.LicensePayload.Duration\032\213\001\n\025" +
      "IntervalAlignedRefill\022\016\n\006tokens\030\001 \001(\r\022>\n" +
      "\006period\030\002 \001(\0132..lanvivio.licensing.v1.Lice" +
      "nsePayload.Duration\022\"\n\032first_refill_time" +
      "_epoch_ms\030\003 \001(\003\032\223\001\n\035IntervalAlignedAdapt" +
      "iveRefill\022\016\n\006tokens\030\001 \001(\r\022>\n\006period\030\002 \001(" +
      "\0132..lanvivio.licensing.v1.LicensePayload.D" +
      "uration\022\"\n\032first_refill_time_epoch_ms\030\003 " +
      "\001(\003\032[\n\010Duration\022\r\n\005value\030\001 \001(\004\022@\n\004unit\030\002 " +
      "\001(\01622.lanvivio.licensing.v1.LicensePayload" +
      ".DurationUnit\032\235\001\n\017EndpointPattern\022E\n\007serv" +
      "ice\030\001 \001(\01324.lanvivio.licensing.v1.LicenseP" +
      "ayload.ServiceMatcher\022C\n\006method\030\002 \001(\01323." +
      "lanvivio.licensing.v1.LicensePayload.Metho" +
      "dMatcher\032v\n\016ServiceMatcher\022I\n\010wildcard\030\001 " +
      "\001(\01325.lanvivio.licensing.v1.LicensePayload" +
      ".WildcardMatcherH\000\022\016\n\004name\030\002 \001(\tH\000B\t\n\007ma" +
      "tcher\032u\n\rMethodMatcher\022I\n\010wildcard\030\001 \001(\013" +
      "25.lanvivio.licensing.v1.LicensePayload.Wi" +
      "ldcardMatcherH\000\022\016\n\004name\030\002 \001(\tH\000B\t\n\007match" +
      "er\032\021\n\017WildcardMatcher\032\354\001\n\014StorageLimit\022F\n" +
      "\010database\030\001 \001(\01322.lanvivio.licensing.v1.Li" +
      "censePayload.DatabaseSizeH\000\022@\n\005table\030\002 \001" +
      "(\0132/.lanvivio.licensing.v1.LicensePayload." +
      "TableSizeH\000\022C\n\trow_count\030\003 \001(\0132..lanvivio" +
      ".licensing.v1.LicensePayload.RowCountH\000B\r" +
      "\n\013measurement\032!\n\014DatabaseSize\022\021\n\tmax_byt" +
      "es\030\001 \001(\004\032v\n\tTableSize\022\023\n\013table_names\030\001 \003" +
      "(\t\022\021\n\tmax_bytes\030\002 \001(\004\022A\n\004mode\030\003 \001(\01623.lan" +
      "vivio.licensing.v1.LicensePayload.TableSiz" +
      "eMode\0320\n\010RowCount\022\022\n\ntable_name\030\001 \001(\t\022\020\n\010" +
      "max_rows\030\002 \001(\004\"\221\001\n\014DurationUnit\022\035\n\031DURATI" +
      "ON_UNIT_UNSPECIFIED\020\000\022\017\n\013NANOSECONDS\020\001\022\020" +
      "\n\014MICROSECONDS\020\002\022\020\n\014MILLISECONDS\020\003\022\013\n\007SE" +
      "CONDS\020\004\022\013\n\007MINUTES\020\005\022\t\n\005HOURS\020\006\022\010\n\004DAYS\020" +
      "\007\"W\n\rTableSizeMode\022\037\n\033TABLE_SIZE_MODE_UN" +
      "SPECIFIED\020\000\022\021\n\rRELATION_ONLY\020\001\022\022\n\016TOTAL_" +
      "RELATION\020\002\"\366\001\n\007License\0226\n\007payload\030\001 \001(\0132" +
      "%.lanvivio.licensing.v1.LicensePayload\0226\n\007" +
      "sig_alg\030\002 \001(\0162%.lanvivio.licensing.v1.Lice" +
      "nse.SigAlg\022\016\n\006key_id\030\003 \001(\t\022\021\n\tsignature\030" +
      "\004 \001(\f\"X\n\006SigAlg\022\026\n\022SIGALG_UNSPECIFIED\020\000\022\013" +
      "\n\007ED25519\020\001\022\022\n\016RSA_PSS_SHA256\020\002\022\025\n\021ECDSA_" +
      "P256_SHA256\020\003B%\n!ai.melteria.lanvivio.licen" +
      "sing.v1P\001b\006proto3"
    };
    // Parses the bytes into a FileDescriptor. The dependency array supplies the Any descriptor, so
    // any reference to google.protobuf.Any in the schema resolves against that already-built
    // descriptor. If the bytes cannot be parsed or resolved, this throws and class initialization
    // fails.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.AnyProto.getDescriptor(),
        });
    // Top-level message types are indexed in declaration order, so index 0 is LicensePayload.
    // Every nested lookup below goes through this descriptor, so this assignment must come first.
    internal_static_lanvivio_licensing_v1_LicensePayload_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // These are the camel-case names of LicensePayload's sixteen fields, in field order.
    // FieldAccessorTable uses them to find the matching getter and setter methods on the message
    // and builder classes by reflection, so renaming those methods without updating this list
    // breaks reflective access.
    internal_static_lanvivio_licensing_v1_LicensePayload_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_descriptor,
        new java.lang.String[] { "LicenseId", "ProductCode", "Issuer", "PartnerName", "EndCustomerName", "PartnerOrderRef", "NotBeforeEpochMs", "NotAfterEpochMs", "OfflineGraceDays", "RevocationApi", "TelemetryRequired", "ReportIntervalDays", "IssuedByEmail", "Caps", "TelemetryConfig", "PartnerPayload", });
    // Nested types are also indexed in declaration order. The seventeen lookups below run from 0
    // to 16 against LicensePayload's nested types, and a wrong index would attach a descriptor to
    // the wrong slot without any error here.
    internal_static_lanvivio_licensing_v1_LicensePayload_EnforcementCaps_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedTypes().get(0);
    internal_static_lanvivio_licensing_v1_LicensePayload_EnforcementCaps_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_EnforcementCaps_descriptor,
        new java.lang.String[] { "Buckets", "StorageLimits", });
    // Index 1 is TelemetryConfig, with TelemetrySecret and HmacKeyId as its accessor names.
    internal_static_lanvivio_licensing_v1_LicensePayload_TelemetryConfig_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedTypes().get(1);
    internal_static_lanvivio_licensing_v1_LicensePayload_TelemetryConfig_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_TelemetryConfig_descriptor,
        new java.lang.String[] { "TelemetrySecret", "HmacKeyId", });
    // Index 2 is RateLimitBucket. The five names cover its id, capacity, refill policy, initial
    // tokens and the list of endpoints it applies to.
    internal_static_lanvivio_licensing_v1_LicensePayload_RateLimitBucket_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedTypes().get(2);
    internal_static_lanvivio_licensing_v1_LicensePayload_RateLimitBucket_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_RateLimitBucket_descriptor,
        new java.lang.String[] { "Id", "Capacity", "Refill", "InitialTokens", "Endpoints", });
    // Index 3 is RefillPolicy. The table lists fields first and oneofs after, so the four refill
    // variants come first and Policy, the oneof that groups them, is the fifth name.
    internal_static_lanvivio_licensing_v1_LicensePayload_RefillPolicy_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedTypes().get(3);
    internal_static_lanvivio_licensing_v1_LicensePayload_RefillPolicy_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_RefillPolicy_descriptor,
        new java.lang.String[] { "Greedy", "Interval", "IntervalAligned", "IntervalAlignedAdaptive", "Policy", });
    // Index 4 is GreedyRefill. It shares the names Tokens and Period with IntervalRefill at index
    // 5, but each gets its own descriptor and table, so the two types are never mixed.
    internal_static_lanvivio_licensing_v1_LicensePayload_GreedyRefill_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedTypes().get(4);
    internal_static_lanvivio_licensing_v1_LicensePayload_GreedyRefill_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_GreedyRefill_descriptor,
        new java.lang.String[] { "Tokens", "Period", });
    // Index 5 is IntervalRefill, with the same two accessor names as GreedyRefill.
    internal_static_lanvivio_licensing_v1_LicensePayload_IntervalRefill_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedTypes().get(5);
    internal_static_lanvivio_licensing_v1_LicensePayload_IntervalRefill_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_IntervalRefill_descriptor,
        new java.lang.String[] { "Tokens", "Period", });
    // Index 6 is IntervalAlignedRefill, which adds FirstRefillTimeEpochMs to the Tokens and Period
    // names.
    internal_static_lanvivio_licensing_v1_LicensePayload_IntervalAlignedRefill_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedTypes().get(6);
    internal_static_lanvivio_licensing_v1_LicensePayload_IntervalAlignedRefill_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_IntervalAlignedRefill_descriptor,
        new java.lang.String[] { "Tokens", "Period", "FirstRefillTimeEpochMs", });
    // Index 7 is IntervalAlignedAdaptiveRefill, with the same three names as IntervalAlignedRefill
    // at index 6.
    internal_static_lanvivio_licensing_v1_LicensePayload_IntervalAlignedAdaptiveRefill_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedTypes().get(7);
    internal_static_lanvivio_licensing_v1_LicensePayload_IntervalAlignedAdaptiveRefill_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_IntervalAlignedAdaptiveRefill_descriptor,
        new java.lang.String[] { "Tokens", "Period", "FirstRefillTimeEpochMs", });
    // Index 8 is Duration, with a Value and a Unit; the refill types each carry one through their
    // Period field.
    internal_static_lanvivio_licensing_v1_LicensePayload_Duration_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedTypes().get(8);
    internal_static_lanvivio_licensing_v1_LicensePayload_Duration_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_Duration_descriptor,
        new java.lang.String[] { "Value", "Unit", });
    // Index 9 is EndpointPattern, with a Service and a Method entry, each pointing to a matcher
    // type looked up next.
    internal_static_lanvivio_licensing_v1_LicensePayload_EndpointPattern_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedTypes().get(9);
    internal_static_lanvivio_licensing_v1_LicensePayload_EndpointPattern_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_EndpointPattern_descriptor,
        new java.lang.String[] { "Service", "Method", });
    // Index 10 is ServiceMatcher. Wildcard and Name are its two fields, and Matcher is the oneof
    // that holds whichever one is set.
    internal_static_lanvivio_licensing_v1_LicensePayload_ServiceMatcher_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedTypes().get(10);
    internal_static_lanvivio_licensing_v1_LicensePayload_ServiceMatcher_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_ServiceMatcher_descriptor,
        new java.lang.String[] { "Wildcard", "Name", "Matcher", });
    // Index 11 is MethodMatcher, with the same layout of names as ServiceMatcher.
    internal_static_lanvivio_licensing_v1_LicensePayload_MethodMatcher_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedTypes().get(11);
    internal_static_lanvivio_licensing_v1_LicensePayload_MethodMatcher_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_MethodMatcher_descriptor,
        new java.lang.String[] { "Wildcard", "Name", "Matcher", });
    // Index 12 is WildcardMatcher. The empty name array matches a message with no fields and no
    // oneofs.
    internal_static_lanvivio_licensing_v1_LicensePayload_WildcardMatcher_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedTypes().get(12);
    internal_static_lanvivio_licensing_v1_LicensePayload_WildcardMatcher_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_WildcardMatcher_descriptor,
        new java.lang.String[] { });
    // Index 13 is StorageLimit. Database, Table and RowCount are the fields, and Measurement is
    // the oneof after them: three fields plus one oneof make four names.
    internal_static_lanvivio_licensing_v1_LicensePayload_StorageLimit_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedTypes().get(13);
    internal_static_lanvivio_licensing_v1_LicensePayload_StorageLimit_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_StorageLimit_descriptor,
        new java.lang.String[] { "Database", "Table", "RowCount", "Measurement", });
    // Index 14 is DatabaseSize, with MaxBytes as its only accessor name.
    internal_static_lanvivio_licensing_v1_LicensePayload_DatabaseSize_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedTypes().get(14);
    internal_static_lanvivio_licensing_v1_LicensePayload_DatabaseSize_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_DatabaseSize_descriptor,
        new java.lang.String[] { "MaxBytes", });
    // Index 15 is TableSize. TableNames is a list of names; MaxBytes and Mode follow it.
    internal_static_lanvivio_licensing_v1_LicensePayload_TableSize_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedTypes().get(15);
    internal_static_lanvivio_licensing_v1_LicensePayload_TableSize_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_TableSize_descriptor,
        new java.lang.String[] { "TableNames", "MaxBytes", "Mode", });
    // Index 16 is RowCount, the last nested type, with TableName and MaxRows.
    internal_static_lanvivio_licensing_v1_LicensePayload_RowCount_descriptor =
      internal_static_lanvivio_licensing_v1_LicensePayload_descriptor.getNestedTypes().get(16);
    internal_static_lanvivio_licensing_v1_LicensePayload_RowCount_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_LicensePayload_RowCount_descriptor,
        new java.lang.String[] { "TableName", "MaxRows", });
    // Index 1 of the top-level list is License, the second top-level message, read straight from
    // the file descriptor.
    internal_static_lanvivio_licensing_v1_License_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // License's four accessor names tie the payload to a signature algorithm, a key id and the
    // signature itself.
    internal_static_lanvivio_licensing_v1_License_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lanvivio_licensing_v1_License_descriptor,
        new java.lang.String[] { "Payload", "SigAlg", "KeyId", "Signature", });
    // This runs after all the lookups. It resolves the feature settings of every element in the
    // file and freezes them, so later reads on any thread see fixed values.
    descriptor.resolveAllFeaturesImmutable();
    // The returned descriptor is discarded. The call only makes sure the AnyProto class has
    // finished its own initialization alongside this one.
    com.google.protobuf.AnyProto.getDescriptor();
  }
}
