/*
 * Converts whole numbers using a display density taken from Resources: toJson divides by the scale
 * and fromJson multiplies by it, both rounding by adding 0.5 and truncating.
 */
package com.apptimize;

import android.content.res.Resources;

public class DensityConverter implements Converter<Number, Number> {
    private float scale;

    public DensityConverter(float scale) {
        this.scale = scale;
    }

    public static DensityConverter fromDensity(Resources resources) {
        return new DensityConverter(resources.getDisplayMetrics().density);
    }

    public static DensityConverter fromScaledDensity(Resources resources) {
        return new DensityConverter(resources.getDisplayMetrics().scaledDensity);
    }

    @Override // com.apptimize.Converter
    public Class<Number> getSourceClass() {
        return Number.class;
    }

    @Override // com.apptimize.Converter
    public Class<Number> getTargetClass() {
        return Number.class;
    }

    @Override // com.apptimize.Converter
    public Number toJson(Number source) {
        // With scale 2.0, 101 gives 50.5 + 0.5 = 51. intValue truncates fractional inputs first,
        // and -3 gives -1.5 + 0.5 = -1 because the cast truncates toward zero.
        return Integer.valueOf((int) ((source.intValue() / this.scale) + 0.5f));
    }

    @Override // com.apptimize.Converter
    public Number fromJson(Number source) {
        return Integer.valueOf((int) ((source.intValue() * this.scale) + 0.5f));
    }
}
