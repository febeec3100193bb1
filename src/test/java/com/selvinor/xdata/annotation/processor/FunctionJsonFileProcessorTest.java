/*
 * Runs javac in-process with only annotation processing on one annotated source, through
 * FunctionJsonFileProcessor. It then reads the function_info.json that the processor leaves in the
 * working directory. The checks expect that file to be grouped first by kind, then by value type,
 * then by function name, with each entry giving the function's type and return type.
 */
package com.selvinor.xdata.annotation.processor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the processor as the README's javac command does and reads the catalogue it writes.
 */
public class FunctionJsonFileProcessorTest {

    @Test
    public void writesBuiltinFunctionsByKindAndValueType() throws Exception {
        // The path is relative to the working directory, and the finally block deletes the file
        // whether or not the asserts pass.
        File output = new File("function_info.json");
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        try {
            // -proc:only runs the processors without producing class files, and the test's own
            // classpath lets javac find the processor and the types it inspects.
            int status = compiler.run(null, null, null, "-proc:only",
                    "-cp", System.getProperty("java.class.path"),
                    "-processor", FunctionJsonFileProcessor.class.getName(),
                    "src/main/java/com/selvinor/xdata/annotation/Function.java");
            // javac returns 0 only when the run finished without errors.
            assertEquals(0, status);

            JsonNode catalogue = new ObjectMapper().readTree(output);
            // The catalogue must have exactly these two top-level kinds and no others.
            assertEquals(Set.of("aggregate", "scalar"), ImmutableSet.copyOf(catalogue.fieldNames()));
            // path() returns a missing node instead of null, so a wrong key fails the assertEquals
            // rather than throwing.
            JsonNode regex = catalogue.path("scalar").path("string").path("regex");
            assertEquals("binary", regex.path("type").asText());
            assertEquals("boolean", regex.path("returnType").asText());
            assertEquals("unary", catalogue.path("aggregate").path("long").path("sum").path("type").asText());
            assertTrue(catalogue.path("aggregate").path("object").has("count"));
            assertTrue(catalogue.path("scalar").path("long").has(">"));
        } finally {
            Files.deleteIfExists(output.toPath());
        }
    }
}
