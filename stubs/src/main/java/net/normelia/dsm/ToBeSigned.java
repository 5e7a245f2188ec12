// Stand-in for the maker's signature library (net.normelia.dsm), which no registry serves.
package net.normelia.dsm;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The digest that the signer signs.
 */
@Getter
@AllArgsConstructor
public class ToBeSigned {
    byte[] bytesDigest;
}
