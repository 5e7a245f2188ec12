// Stand-in for the maker's signature library (net.normelia.dsm), which no registry serves.
package net.normelia.dsm;

/**
 * RSA_SHA256: a SHA-256 digest signed with RSA PKCS#1 v1.5.
 */
public enum SignatureAlgorithm {
    RSA_SHA256
}
