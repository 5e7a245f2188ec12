/*
 * Response holding the list of signature strings from a sign-hash call.
 */
package net.normelia.csc.model;

import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SignHashResponse {
	ArrayList<String> signatures;
}
