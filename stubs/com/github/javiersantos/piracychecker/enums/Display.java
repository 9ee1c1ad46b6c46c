// Stand-in for PiracyChecker (com.github.javiersantos), not the original library: where a failure
// would be shown when no do-not-allow callback is set.
package com.github.javiersantos.piracychecker.enums;

public enum Display {
    ACTIVITY
}
