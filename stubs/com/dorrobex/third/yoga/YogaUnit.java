// Stand-in for the Yoga layout library's YogaUnit: the units YogaValue.parse gives.
package com.dorrobex.third.yoga;

/**
 * Has no UNDEFINED, unlike the Yoga library's YogaUnit, which does.
 */
public enum YogaUnit {
    POINT, PERCENT, AUTO
}
