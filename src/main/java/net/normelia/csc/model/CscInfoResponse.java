/*
 * Credential info response mapped by Jackson, holding a description, nested key and certificate
 * details, an auth mode, an int multisign value and the SCAL value.
 */
package net.normelia.csc.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CscInfoResponse {
	String description;
	CscInfoKey key;
	CscInfoCertificate cert;
	String authMode;
	int multisign;
	@JsonProperty("SCAL") // JSON name is upper case
	String scal;
}
