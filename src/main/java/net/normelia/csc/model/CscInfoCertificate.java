/*
 * Carries the cert part of a credential info answer, its status and certificate list, with
 * Lombok-made accessors and constructors.
 */
package net.normelia.csc.model;

import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Certificate details from the info response. certificates holds base64 DER, signer first.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CscInfoCertificate {
	String status;
	ArrayList<String> certificates;
}
