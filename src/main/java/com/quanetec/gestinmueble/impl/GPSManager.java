/*
 * Declares a class with no fields or methods of its own.
 */
package com.quanetec.gestinmueble.impl;

public class GPSManager {

}
