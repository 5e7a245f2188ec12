/*
 * Kinds of signing operation, each holding text equal to its constant name, which toString returns
 * and fromString matches.
 */
package net.normelia.csc.model;

public enum SignatureType {
    CMS("CMS"), PDF("PDF"), PDF_VISIBLE("PDF_VISIBLE"), SIGN_HASH("SIGN_HASH"), GET_CERT("GET_CERT");
    private final String text;

    SignatureType(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Matching ignores case, so "pdf_visible" gives PDF_VISIBLE. Unknown or null text returns null
     * instead of throwing.
     */
    public static SignatureType fromString(String text) {
        for (SignatureType type: SignatureType.values()) {
            if (type.text.equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
