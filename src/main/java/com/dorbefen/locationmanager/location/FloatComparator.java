/*
 * Orders boxed Float values by Float.compareTo; the TSLocationManager it keeps is never read by
 * compare.
 */
package com.dorbefen.locationmanager.location;

import java.util.Comparator;

/** Orders the accuracies TSLocationManager keeps. */
public class FloatComparator implements Comparator<Float> {
    final TSLocationManager outer;

    public FloatComparator(TSLocationManager outer) {
        this.outer = outer;
    }

    @Override
    public int compare(Float a, Float b) {
        return a.compareTo(b);
    }
}
