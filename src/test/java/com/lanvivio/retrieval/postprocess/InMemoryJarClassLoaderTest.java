package com.lanvivio.retrieval.postprocess;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InMemoryJarClassLoaderTest {

  @Test
  void registryFindsFactoriesOfExtensionJarAndBuiltIn(@TempDir Path dir) throws Exception {
    Path source = dir.resolve("ext/EchoFactory.java");
    Files.createDirectories(source.getParent());
    Files.writeString(source, """
        package ext;
        import com.lanvivio.retrieval.postprocess.*;
        public class EchoFactory implements PostProcessorFactory {
          public PostProcessor create() { return (context, config) -> {}; }
        }""");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-d", dir.toString(), "-cp", System.getProperty("java.class.path"), source.toString()));
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    try (JarOutputStream out = new JarOutputStream(jar)) {
      out.putNextEntry(new JarEntry("ext/EchoFactory.class"));
      out.write(Files.readAllBytes(dir.resolve("ext/EchoFactory.class")));
      out.putNextEntry(new JarEntry("META-INF/services/" + PostProcessorFactory.class.getName()));
      out.write("ext.EchoFactory\n".getBytes(UTF_8));
    }

    ClassLoader parent = getClass().getClassLoader();
    try (var extension = new InMemoryJarClassLoader(jar.toByteArray(), parent);
        var loader = new DelegatingClassLoader(List.of(extension), parent)) {
      PostProcessorRegistry registry = new PostProcessorRegistry(loader);

      assertTrue(registry.createProcessor("ext.EchoFactory").isOk());
      assertEquals(extension, registry.getFactory("ext.EchoFactory").getValue()
          .getClass().getClassLoader());
      assertTrue(registry.createProcessor(ChatPostProcessorFactory.class.getName()).getValue()
          instanceof ChatPostProcessor);
    }
  }
}
