// Stand-in for the maker's signature library (net.normelia.dsm), which no registry serves.
package net.normelia.dsm;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SignatureValue {
    SignatureAlgorithm algorithm;
    byte[] value;
}
