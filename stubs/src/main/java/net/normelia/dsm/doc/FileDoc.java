// Stand-in for the maker's signature library (net.normelia.dsm), which no registry serves.
package net.normelia.dsm.doc;

import java.io.File;
import java.io.FileNotFoundException;

import lombok.Getter;

/**
 * A document on disk; it must exist when constructed.
 */
@Getter
public class FileDoc {
    File file;

    public FileDoc(File file) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        this.file = file;
    }
}
