// Stand-in for PiracyChecker (com.github.javiersantos), not the original library: a known pirate
// app found on the device. No such scan is enabled here, so the callback always gets null.
package com.github.javiersantos.piracychecker.enums;

public class PirateApp {
}
