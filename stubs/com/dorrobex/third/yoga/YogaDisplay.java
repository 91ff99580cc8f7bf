// Stand-in for the Yoga layout library's YogaDisplay: only the constants YogaConverter names.
package com.dorrobex.third.yoga;

public enum YogaDisplay {
    FLEX, NONE
}
