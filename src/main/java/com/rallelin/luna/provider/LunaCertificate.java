/*
 * Declares an empty marker interface with no methods, implemented by LunaCertificateX509.
 */
package com.rallelin.luna.provider;

public interface LunaCertificate {

}
