// Stand-in for the Yoga layout library's YogaPositionType: only the constants YogaConverter names.
package com.dorrobex.third.yoga;

public enum YogaPositionType {
    STATIC, RELATIVE, ABSOLUTE
}
