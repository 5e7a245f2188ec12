// Stand-in for the maker's signature library (net.normelia.dsm), which no registry serves.
package net.normelia.dsm.doc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.AllArgsConstructor;

/**
 * Bytes made by the signature library, written out by save.
 */
@AllArgsConstructor
public class DocOutStream {
    byte[] bytes;

    public void save(String path) throws IOException {
        Files.write(Path.of(path), bytes);
    }
}
