/*
 * Request body holding one credential ID; Lombok supplies accessors and constructors.
 */
package net.normelia.csc.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CscInfoRequest {
	String credentialID;
}
