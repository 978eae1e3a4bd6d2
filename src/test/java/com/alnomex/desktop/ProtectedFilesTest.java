/*
 * Checks that ProtectedFiles writes JSON that reads back equal but does not hold its values in
 * plain text, that write creates the missing receipts folder, and that the file cannot be read
 * without the local.key file in the base folder.
 */
package com.alnomex.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProtectedFilesTest {
    @Test
    void savedFileReadsBackButIsNotPlainOnDisk(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("receipts").resolve("one.json");
        var record = Json.MAPPER.createObjectNode().put("terminal_credential", "secret-value");
        new ProtectedFiles(folder).write(file, record);

        assertEquals(record, new ProtectedFiles(folder).read(file));
        assertFalse(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("secret-value"));

        Files.delete(folder.resolve("local.key"));
        // Without local.key, reading fails with IOException instead of returning any content.
        assertThrows(IOException.class, () -> new ProtectedFiles(folder).read(file));
    }
}
