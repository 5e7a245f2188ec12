/*
 * Response holding the list of credential IDs; the list stays null when not set.
 */
package net.normelia.csc.model;

import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CscListResponse {
	ArrayList<String> credentialIDs;
}
