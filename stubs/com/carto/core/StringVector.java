// Stand-in for the Carto Mobile SDK, not the original library: a list of Strings.
package com.carto.core;

import java.util.ArrayList;

public class StringVector extends ArrayList<String> {
}
