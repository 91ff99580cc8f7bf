// Stand-in for the Yoga layout library's YogaOverflow: only the constants YogaConverter names.
package com.dorrobex.third.yoga;

public enum YogaOverflow {
    VISIBLE, HIDDEN, SCROLL
}
