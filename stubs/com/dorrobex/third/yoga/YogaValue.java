// Stand-in for the Yoga layout library's YogaValue: a length and its unit.
package com.dorrobex.third.yoga;

public class YogaValue {

    public final float value;
    public final YogaUnit unit;

    public YogaValue(float value, YogaUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    /** "50%" is 50 PERCENT, "50" is 50 POINT and "auto" is AUTO with no number (NaN). */
    public static YogaValue parse(String s) {
        // Unlike Yoga's parse, null throws here and "undefined" fails in Float.parseFloat.
        if ("auto".equals(s)) {
            return new YogaValue(Float.NaN, YogaUnit.AUTO);
        }
        if (s.endsWith("%")) {
            return new YogaValue(Float.parseFloat(s.substring(0, s.length() - 1)), YogaUnit.PERCENT);
        }
        return new YogaValue(Float.parseFloat(s), YogaUnit.POINT);
    }
}
