package net.normelia.csc.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SignHashRequest {
	String credentialID;
	@JsonProperty("SAD") // JSON name is upper case
	String sad;
	ArrayList<String> hash;
	/**
	 * These fixed algorithm fields get getters but are left out of the all-args constructor.
	 */
	// OID of SHA-256
	final String hashAlgo = "2.16.840.1.101.3.4.2.1";
	// OID of RSA encryption
	final String signAlgo = "1.2.840.113549.1.1.1";
}
