package org.teltezo.maxbuddy.measurements;

/**
 * Marker interface with no members; implementing types are tagged by type alone.
 */
public interface InvisibleSensor {
	// marker-interface -------------------------------
}
