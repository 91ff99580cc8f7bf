/*
 * Converts layout settings, given as strings or small integer codes, into Yoga value and enum
 * types. Each int-to-enum method pairs its default with one of the cases, so an unknown code never
 * throws and falls back to a fixed enum instead. The code numbering differs between methods, so
 * the same number can mean a different alignment in each one.
 */
package com.dorrobex.yoga.convert;

import com.dorrobex.third.yoga.YogaAlign;
import com.dorrobex.third.yoga.YogaDisplay;
import com.dorrobex.third.yoga.YogaFlexDirection;
import com.dorrobex.third.yoga.YogaJustify;
import com.dorrobex.third.yoga.YogaOverflow;
import com.dorrobex.third.yoga.YogaPositionType;
import com.dorrobex.third.yoga.YogaValue;
import com.dorrobex.third.yoga.YogaWrap;

/**
  * ClassName YogaConverter
  *
  * description: 一些配置转换为Yoga能识别的
  */
public class YogaConverter {

    /**
     * Keeps only the number from the parsed YogaValue and drops its unit.
     */
    public static float parseFloatValue(String s) {
        return YogaValue.parse(s).value;
    }

    public static YogaValue parseYogaValue(String s) {
        return YogaValue.parse(s);
    }

    /**
     * The inverse of toPositionType for the three types, so a value survives a round trip;
     * RELATIVE is also the fallback.
     */
    public static final int positionTypeToInt(YogaPositionType type) {
        switch (type) {
            case STATIC:
                return 0;
            case RELATIVE:
            default:
                return 1;
            case ABSOLUTE:
                return 2;
        }
    }

    /**
     * Any code other than 0 or 2, such as -1 or 9, gives RELATIVE.
     */
    public static final YogaPositionType toPositionType(int value) {
        switch (value) {
            case 0:
                return YogaPositionType.STATIC;
            case 1:
            default:
                return YogaPositionType.RELATIVE;
            case 2:
                return YogaPositionType.ABSOLUTE;
        }
    }

    /**
     * Only 1 hides the node; every other code gives FLEX.
     */
    public static final YogaDisplay toDisplay(int value) {
        switch (value) {
            case 0:
            default:
                return YogaDisplay.FLEX;
            case 1:
                return YogaDisplay.NONE;
        }
    }

    /**
     * 0 and unknown codes give VISIBLE.
     */
    public static final YogaOverflow toOverflow(int value) {
        switch (value) {
            case 0:
            default:
                return YogaOverflow.VISIBLE;
            case 1:
                return YogaOverflow.HIDDEN;
            case 2:
                return YogaOverflow.SCROLL;
        }
    }
    /**
     * Column is the default: 2 and unknown codes such as 7 give COLUMN, while 3 gives
     * COLUMN_REVERSE.
     */
    public static YogaFlexDirection toFlexDirection(int value) {
        switch (value) {
            case 0:
                return YogaFlexDirection.ROW;
            case 1:
                return YogaFlexDirection.ROW_REVERSE;
            case 3:
                return YogaFlexDirection.COLUMN_REVERSE;
            case 2:
            default:
                return YogaFlexDirection.COLUMN;
        }
    }

    /**
     * 0 and unknown codes give NO_WRAP.
     */
    public static YogaWrap toWrap(int value) {
        switch (value) {
            case 0:
            default:
                return YogaWrap.NO_WRAP;
            case 1:
                return YogaWrap.WRAP;
            case 2:
                return YogaWrap.WRAP_REVERSE;
        }
    }

    /**
     * Here 3 is BASELINE, and 5 is AUTO.
     */
    public static YogaAlign toAlignItems(int value) {
        switch (value) {
            case 0:
            default:
                return YogaAlign.FLEX_START;
            case 1:
                return YogaAlign.FLEX_END;
            case 2:
                return YogaAlign.CENTER;
            case 3:
                return YogaAlign.BASELINE;
            case 4:
                return YogaAlign.STRETCH;
            case 5:
                return YogaAlign.AUTO;
        }
    }

    /**
     * -1 means AUTO here. 3 has no case, so it falls to FLEX_START rather than BASELINE as in
     * toAlignItems.
     */
    public static final YogaAlign toAlignSelf(int value) {
        switch (value) {
            case -1:
                return YogaAlign.AUTO;
            case 0:
            default:
                return YogaAlign.FLEX_START;
            case 1:
                return YogaAlign.FLEX_END;
            case 2:
                return YogaAlign.CENTER;
            case 4:
                return YogaAlign.STRETCH;
        }
    }

    /**
     * This numbering adds the space modes, so 5 means STRETCH and 6 means AUTO, unlike
     * toAlignItems.
     */
    public static YogaAlign toAlignContent(int value) {
        switch (value) {
            case 0:
            default:
                return YogaAlign.FLEX_START;
            case 1:
                return YogaAlign.FLEX_END;
            case 2:
                return YogaAlign.CENTER;
            case 3:
                return YogaAlign.SPACE_BETWEEN;
            case 4:
                return YogaAlign.SPACE_AROUND;
            case 5:
                return YogaAlign.STRETCH;
            case 6:
                return YogaAlign.AUTO;
        }
    }

    /**
     * 0 and unknown codes give FLEX_START; 5 gives SPACE_EVENLY, which has no counterpart in
     * toAlignContent.
     */
    public static YogaJustify toJustify(int value) {
        switch (value) {
            case 0:
            default:
                return YogaJustify.FLEX_START;
            case 1:
                return YogaJustify.FLEX_END;
            case 2:
                return YogaJustify.CENTER;
            case 3:
                return YogaJustify.SPACE_BETWEEN;
            case 4:
                return YogaJustify.SPACE_AROUND;
            case 5:
                return YogaJustify.SPACE_EVENLY;
        }
    }
}
