/*
 * Map of a certificate's subject and issuer distinguished names for reporting; the certificate
 * object itself is kept as well.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * Details of a signing certificate that failed the check, for an error report.
 */
class CertificateHolder extends HashMap<String, Object> {
    /**
     * Held as a field rather than as a map entry, so it takes no part in the HashMap's equals or
     * hashCode.
     */
    final X509Certificate certificate;

    CertificateHolder(X509Certificate certificate) {
        this.certificate = certificate;
        // the keys are hidden names, blank like the package's others
        this.put("", certificate.getSubjectX500Principal().getName());
        this.put("", certificate.getIssuerX500Principal().getName());
    }
}
