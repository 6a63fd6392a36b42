/*
 * Checks ConvertVariant: convertType turns a constant into a comparison's column type and returns
 * a result code, while convertVariant converts a value with rounding or fails with a QueryError
 * naming a column.
 */
package com.borland.datastore.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.borland.dx.dataset.Variant;
import java.math.BigDecimal;
import org.junit.Test;

public class ConvertVariantTest {
    @Test
    public void constantsTakeTheColumnTypeOrSettleTheComparison() throws Exception {
        Variant value = new Variant();
        value.setBigDecimal(new BigDecimal("1.5"));
        // INT column < 1.5 is INT column < 2
        assertEquals(-1, ConvertVariant.convertType(value, -2, 4, 0, 0));
        assertEquals(2, value.getInt());
        value.setBigDecimal(new BigDecimal("1.5"));
        assertEquals(0, ConvertVariant.convertType(value, 0, 4, 0, 0));
        value.setInt(1000);
        assertEquals(1, ConvertVariant.convertType(value, -1, 2, 0, 0));
        // The string argument is converted in place, which the Date read back below shows.
        value.setString("2003-01-31");
        assertEquals(-1, ConvertVariant.convertType(value, 0, 13, 0, 0));
        assertEquals(java.sql.Date.valueOf("2003-01-31"), value.getDate());

        value.setString("12.345");
        // 12.345 comes back as 12.35, rounded up at the second decimal.
        ConvertVariant.convertVariant(value, 10, 2, 0);
        assertEquals(new BigDecimal("12.35"), value.getBigDecimal());
        value.setLong(70000);
        try {
            // The low 16 bits of the last argument, 7, come back as the QueryError's column number
            // when 70000 overflows.
            ConvertVariant.convertVariant(value, 3, 0, 2 << 16 | 7);
            fail();
        } catch (Exception e) {
            assertEquals("Numeric overflow", e.getMessage());
            assertEquals(7, ((QueryError) e).getColumnNumber());
        }
    }
}
