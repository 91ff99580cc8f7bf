// Stand-in for the Yoga layout library's YogaFlexDirection: only the constants YogaConverter names.
package com.dorrobex.third.yoga;

public enum YogaFlexDirection {
    COLUMN, COLUMN_REVERSE, ROW, ROW_REVERSE
}
