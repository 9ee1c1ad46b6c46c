/*
 * Declares an empty class with no fields or methods, so only its type can carry meaning.
 */
package com.vn.solnotro.vtools.Utility.Message;

public class ProjCustomBus {

}
