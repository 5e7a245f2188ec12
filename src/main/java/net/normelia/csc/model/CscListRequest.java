/*
 * Request body holding the int maxResults limit, 0 unless set.
 */
package net.normelia.csc.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CscListRequest {
	int maxResults;
}
