// Stand-in for the Yoga layout library's YogaWrap: only the constants YogaConverter names.
package com.dorrobex.third.yoga;

public enum YogaWrap {
    NO_WRAP, WRAP, WRAP_REVERSE
}
