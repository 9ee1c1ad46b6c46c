// Stand-in for PiracyChecker (com.github.javiersantos), not the original library: which check
// failed.
package com.github.javiersantos.piracychecker.enums;

public enum PiracyCheckerError {
    SIGNATURE_NOT_VALID,
    INVALID_INSTALLER_ID,
    USING_DEBUG_APP
}
