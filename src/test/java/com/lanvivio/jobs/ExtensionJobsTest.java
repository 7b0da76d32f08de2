/*
 * postProcessorJar writes a Java source implementing PostProcessorFactory, compiles it with the
 * system compiler against the test classpath, and packs the class plus a META-INF/services entry
 * naming it into an in-memory jar. The test uploads the jar over gRPC with the server's API key as
 * x-api-key metadata, then lists it by name prefix, reads it, and downloads byte-identical
 * content. It then runs a retrieval that names the factory as post-processor. Finally it deletes
 * the extension and expects NOT_FOUND on the next read.
 */
package com.lanvivio.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.lanvivio.RunningServer;

import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.MetadataUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import lanvivio.v1.ExtensionOuterClass.CreateExtensionRequest;
import lanvivio.v1.ExtensionOuterClass.DeleteExtensionRequest;
import lanvivio.v1.ExtensionOuterClass.DownloadExtensionRequest;
import lanvivio.v1.ExtensionOuterClass.GetExtensionRequest;
import lanvivio.v1.ExtensionOuterClass.ListExtensionsRequest;
import lanvivio.v1.ExtensionServiceGrpc;

import org.junit.jupiter.api.Test;

/** Extensions over gRPC; the uploaded jar's factory then post-processes a retrieval. */
class ExtensionJobsTest {
    /**
     * The nanoTime hex gives each run its own package name, and the ext prefix keeps it a valid
     * identifier even when the hex starts with a digit.
     */
    private static final String FACTORY = "ext" + Long.toHexString(System.nanoTime()) + ".ChatAgainFactory";

    /** A jar holding one compiled post-processor factory and its service entry. */
    static byte[] postProcessorJar() throws Exception {
        Path dir = Files.createTempDirectory("extension");
        // The package is everything before the first dot of FACTORY.
        String pkg = FACTORY.substring(0, FACTORY.indexOf('.'));
        Path source = Files.createDirectories(dir.resolve(pkg)).resolve("ChatAgainFactory.java");
        Files.writeString(source, "package " + pkg + ";\nimport com.lanvivio.retrieval.postprocess.*;\n"
                + "public class ChatAgainFactory implements PostProcessorFactory {\n"
                + "  public PostProcessor create() { return new ChatPostProcessor(); }\n}\n");
        // Without -d, javac writes ChatAgainFactory.class next to the source, which is where it is
        // read from below; a return code of 0 means it compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), source.toString()));
        var bytes = new ByteArrayOutputStream();
        try (var jar = new JarOutputStream(bytes)) {
            // The ServiceLoader entry is named after the interface and lists the implementing
            // class, one per line.
            jar.putNextEntry(new JarEntry("META-INF/services/com.lanvivio.retrieval.postprocess.PostProcessorFactory"));
            jar.write((FACTORY + "\n").getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry(pkg + "/ChatAgainFactory.class"));
            // The class entry path mirrors the package directory so that it loads under FACTORY's
            // name.
            jar.write(Files.readAllBytes(dir.resolve(pkg).resolve("ChatAgainFactory.class")));
        }
        return bytes.toByteArray();
    }

    @Test
    void uploadListGetDownloadUseAndDelete() throws Exception {
        var server = RunningServer.get();
        var channel = ManagedChannelBuilder.forAddress("127.0.0.1", server.grpcPort).usePlaintext().build();
        try {
            var headers = new Metadata();
            headers.put(Metadata.Key.of("x-api-key", Metadata.ASCII_STRING_MARSHALLER), server.apiKey);
            var extensions = ExtensionServiceGrpc.newBlockingStub(channel)
                    .withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers));
            byte[] jar = postProcessorJar();
            // For example chat-again-1a2b3c4d.
            String name = Knowledge.unique("chat-again");
            var created = extensions.createExtension(CreateExtensionRequest.newBuilder().setDisplayName(name)
                    .setFilename("chat-again.jar").setExtensionType("JAVA_PROCESSOR")
                    .setPluginContent(ByteString.copyFrom(jar)).build());
            ByteString id = created.getExtensionId();
            assertEquals(jar.length, created.getFileSize());

            // The first 14 characters are "chat-again-" plus three random hex characters, such as
            // chat-again-1a2*, and that filter must match exactly one extension.
            var listed = extensions.listExtensions(ListExtensionsRequest.newBuilder().setNameFilter(name.substring(0, 14) + "*").build());
            assertEquals(1, listed.getExtensionsCount(), listed.toString());
            assertEquals(name, extensions.getExtension(GetExtensionRequest.newBuilder().setExtensionId(id).build()).getDisplayName());
            var download = extensions.downloadExtension(DownloadExtensionRequest.newBuilder().setExtensionId(id).build());
            assertArrayEquals(jar, download.getPluginContent().toByteArray());
            assertEquals("application/java-archive", download.getMediaType());

            String spaceId = Knowledge.space(server, Knowledge.embedder(server));
            var retrieved = server.call("POST", "/v1/memories:retrieve", """
                    {"message":"anything","spaceKeys":[{"spaceId":"%s"}],"postProcessor":{"name":"%s","config":{}}}"""
                    .formatted(spaceId, FACTORY));
            assertEquals(200, retrieved.status(), retrieved.body());
            // The retrieval itself answers 200; the FEATURE_DISABLED report for the post-processor
            // comes inside the body.
            assertTrue(retrieved.body().contains("FEATURE_DISABLED"), retrieved.body());

            extensions.deleteExtension(DeleteExtensionRequest.newBuilder().setExtensionId(id).build());
            // After deletion the blocking stub throws on getExtension instead of returning a
            // reply.
            var missing = assertThrows(StatusRuntimeException.class,
                    () -> extensions.getExtension(GetExtensionRequest.newBuilder().setExtensionId(id).build()));
            assertEquals(Status.Code.NOT_FOUND, missing.getStatus().getCode());
        } finally {
            channel.shutdownNow();
        }
    }
}
