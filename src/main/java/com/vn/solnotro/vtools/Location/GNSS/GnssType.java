package com.vn.solnotro.vtools.Location.GNSS;

/**
 * UNKNOWN is the fallback for satellite ids or constellation constants that GnssUtils does not
 * map.
 */
public enum GnssType {
    // Representing the NAVSTAR GPS constellation of satellites
    NAVSTAR,
    // Representing the Global’naya Navigatsionnaya Sputnikovaya Sistema (GLONASS) constellation of satellites
    GLONASS,
    // Representing the Quasi-Zenith Satellite System (QZSS) constellation of satellites.
    QZSS,
    // Representing the BeiDou Navigation Satellite System (BDS) constellation of satellites
    BEIDOU,
    // Representing the European Space Agency (ESA) Galileo constellation of satellites
    GALILEO,
    // Representing an unknown constellation of satellites.
    UNKNOWN
}
