/*
 * Checks YogaConverter's conversions. "50%" gives a PERCENT value of 50, and "12.5" gives a POINT
 * value. For codes, flex direction 9 gives COLUMN and 0 gives ROW; align-self -1 gives AUTO and 3
 * gives FLEX_START. Position-type codes 0 to 2 round-trip through toPositionType and
 * positionTypeToInt, while 7 comes back as 1.
 */
package com.dorrobex.yoga.convert;

import com.dorrobex.third.yoga.YogaAlign;
import com.dorrobex.third.yoga.YogaFlexDirection;
import com.dorrobex.third.yoga.YogaUnit;
import com.dorrobex.third.yoga.YogaValue;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class YogaConverterTest {

    @Test
    public void readsLengthsWithTheirUnits() {
        YogaValue percent = YogaConverter.parseYogaValue("50%");
        assertEquals(YogaUnit.PERCENT, percent.unit);
        assertEquals(50f, percent.value, 0f);
        assertEquals(YogaUnit.POINT, YogaConverter.parseYogaValue("12.5").unit);
        assertEquals(50f, YogaConverter.parseFloatValue("50%"), 0f);
    }

    @Test
    public void mapsCodesWithTheirOwnFallbacks() {
        assertEquals(YogaFlexDirection.COLUMN, YogaConverter.toFlexDirection(9));
        assertEquals(YogaFlexDirection.ROW, YogaConverter.toFlexDirection(0));
        assertEquals(YogaAlign.AUTO, YogaConverter.toAlignSelf(-1));
        assertEquals(YogaAlign.FLEX_START, YogaConverter.toAlignSelf(3));
        for (int code = 0; code <= 2; code++) {
            assertEquals(code, YogaConverter.positionTypeToInt(YogaConverter.toPositionType(code)));
        }
        assertEquals(1, YogaConverter.positionTypeToInt(YogaConverter.toPositionType(7)));
    }
}
