// Stand-in for PiracyChecker (com.github.javiersantos), not the original library: told when a
// check fails. PiracyChecker calls doNotAllow.
package com.github.javiersantos.piracychecker.callbacks;

import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;

public interface DoNotAllowCallback {
    void doNotAllow(PiracyCheckerError error, PirateApp app);

    void dontAllow(PiracyCheckerError error, PirateApp app);
}
