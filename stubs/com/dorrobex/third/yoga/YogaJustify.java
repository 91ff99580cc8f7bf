// Stand-in for the Yoga layout library's YogaJustify: only the constants YogaConverter names.
package com.dorrobex.third.yoga;

public enum YogaJustify {
    FLEX_START, CENTER, FLEX_END, SPACE_BETWEEN, SPACE_AROUND, SPACE_EVENLY
}
