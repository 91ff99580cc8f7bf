// Stand-in for the Yoga layout library's YogaAlign: only the constants YogaConverter names.
package com.dorrobex.third.yoga;

public enum YogaAlign {
    AUTO, FLEX_START, CENTER, FLEX_END, STRETCH, BASELINE, SPACE_BETWEEN, SPACE_AROUND
}
