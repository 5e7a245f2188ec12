/*
 * Key details nested in CscInfoResponse: status, algorithm identifiers and an int length.
 */
package net.normelia.csc.model;

import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CscInfoKey {
	String status;
	ArrayList<String> algo;
	int len;
}
