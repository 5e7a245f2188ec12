/*
 * Token response whose snake_case fields give Jackson properties with matching names; expires_in
 * is kept as a String.
 */
package net.normelia.csc.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CscTokenResponse {
	String access_token;
	String refresh_token;
	String token_type;
	String expires_in;
}
