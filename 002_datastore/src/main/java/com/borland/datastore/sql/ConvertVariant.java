package com.borland.datastore.sql;

import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;

/**
 * Converts values between data set types for CAST, assignments and results, and constants to the
 * type of the column they are compared with.
 */
class ConvertVariant
{
  private static final long[] low = { 0, 0, Byte.MIN_VALUE, Short.MIN_VALUE, Integer.MIN_VALUE, Long.MIN_VALUE };
  private static final long[] high = { 0, 0, Byte.MAX_VALUE, Short.MAX_VALUE, Integer.MAX_VALUE, Long.MAX_VALUE };

  /**
   * Converts value in place to typeCode. A scale of 0 or more rounds a DECIMAL result, -1 keeps
   * the scale. Whole number types drop any fraction; a value out of their range is an overflow,
   * and a value that cannot be read as the type cannot be cast. Nulls stay null.
   */
  static void convertVariant(Variant value, int typeCode, int scale, int pos)
  {
    int from = value.getType();
    if (value.isNull() || from == typeCode && (typeCode != 10 || scale < 0)) {
      return;
    }
    try
    {
      switch (typeCode)
      {
      case 2:
      case 3:
      case 4:
      case 5:
        BigDecimal number = value.getAsBigDecimal().setScale(0, BigDecimal.ROUND_DOWN);
        if (number.compareTo(BigDecimal.valueOf(low[typeCode])) < 0 || number.compareTo(BigDecimal.valueOf(high[typeCode])) > 0) {
          QueryError.overflow(pos);
        }
        long whole = number.longValue();
        if (typeCode == 2) {
          value.setByte((byte) whole);
        } else if (typeCode == 3) {
          value.setShort((short) whole);
        } else if (typeCode == 4) {
          value.setInt((int) whole);
        } else {
          value.setLong(whole);
        }
        break;
      case 6:
        double d = value.getAsDouble();
        if (Float.isInfinite((float) d) && !Double.isInfinite(d)) {
          QueryError.overflow(pos);
        }
        value.setFloat((float) d);
        break;
      case 7:
        value.setDouble(value.getAsDouble());
        break;
      case 10:
        BigDecimal decimal = value.getAsBigDecimal();
        value.setBigDecimal(scale < 0 ? decimal : decimal.setScale(scale, BigDecimal.ROUND_HALF_UP));
        break;
      case 11:
        value.setBoolean(value.getAsBoolean());
        break;
      case 12:
        value.setInputStream(value.getInputStream());
        break;
      case 13:
      case 14:
      case 15:
        Variant source = new Variant();
        source.setVariant(value);
        if (typeCode == 13) {
          value.setAsDate(source);
        } else if (typeCode == 14) {
          value.setAsTime(source);
        } else {
          value.setAsTimestamp(source);
        }
        break;
      case 16:
        value.setString(value.toString());
        break;
      case 17:
        value.setObject(value.getObject());
        break;
      }
    }
    catch (RuntimeException e)
    {
      QueryError.incompatibleTypes(pos, from, typeCode);
    }
  }

  /**
   * Brings a constant to the type and scale of the column it is compared with, for "column op
   * constant" where op is the comparison tag minus 6 (-3 &lt;&gt;, -2 &lt;, -1 &lt;=, 0 =, 1 &gt;=, 2 &gt;).
   * Returns -1 when value now holds the converted constant, -2 when the comparison must stay as it
   * is, and 0 or 1 when the comparison is false or true for every value of the column. A constant
   * between two column values is rounded to the one that keeps the comparison's meaning.
   */
  static int convertType(Variant value, int op, int typeCode, int scale, int pos)
  {
    int from = value.getType();
    if (value.isNull()) {
      return -2;
    }
    try
    {
      if (typeCode >= 13 && typeCode <= 15 || typeCode == 11)
      {
        if (from != 16) {
          return -2;
        }
        convertVariant(value, typeCode, 0, pos);
        return -1;
      }
      if ((typeCode < 2 || typeCode > 10) || !(from >= 2 && from <= 10 || from == 16)) {
        return -2;
      }
      BigDecimal number = value.getAsBigDecimal();
      if (typeCode == 6 || typeCode == 7 || typeCode == 10 && scale < 0)
      {
        convertVariant(value, typeCode, -1, pos);
        return -1;
      }
      int digits = typeCode == 10 ? scale : 0;
      BigDecimal rounded = number.setScale(digits, op == -2 || op == 1 ? BigDecimal.ROUND_CEILING : BigDecimal.ROUND_FLOOR);
      boolean above = typeCode != 10 && rounded.compareTo(BigDecimal.valueOf(high[typeCode])) > 0;
      boolean outside = above || typeCode != 10 && rounded.compareTo(BigDecimal.valueOf(low[typeCode])) < 0;
      if (op == 0 || op == -3)
      {
        if (outside || rounded.compareTo(number) != 0) {
          return op == 0 ? 0 : 1;
        }
      }
      else if (outside) {
        return above == op < 0 ? 1 : 0;
      }
      value.setBigDecimal(rounded);
      convertVariant(value, typeCode, digits, pos);
      return -1;
    }
    catch (RuntimeException e)
    {
      return -2;
    }
  }
}
