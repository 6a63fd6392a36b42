/*
 * Describes the static type of an SQL expression as a type code, a scale that only code 10 keeps,
 * and a flags word recording which column sources feed it. Static helpers turn parser tags or
 * identifier codes into type codes, and Variant supplies display names. combineWith,
 * combineOperands and intersectWith compute in place the type a binary operation yields, returning
 * false when the operands cannot be joined, and every successful path folds the other side's
 * sources in through mergeFlags.
 */
package com.borland.datastore.sql;

import com.borland.dx.dataset.Variant;

class ExprType
{
  /**
   * The sign bit marks a nullable expression, since isNullable tests flags < 0; with only that bit
   * masked off, a zero word means no sources, which isConstant reports.
   */
  int flags;
  int typeCode;
  int scale;
  
  static int classifyRadix(int radix)
  {
    if ((radix == 16) || (radix == 10)) {
      return 2;
    }
    return 0;
  }
  
  static boolean isBooleanType(int variantValue)
  {
    return variantValue == 17;
  }
  
  /**
   * Tag 1 means an identifier names the type, so its code is matched against the built-in type
   * identifiers; every other tag decides alone and value is not read. Unmatched tags and
   * identifiers give 0, e.g. tag 44 gives 10 but tag 50 gives 0.
   */
  static int typeCodeOf(int tag, Identifier value)
  {
    if (tag != 1)
    {
      switch (tag)
      {
      case 39: 
        return 7;
      case 40: 
      case 111: 
        return 6;
      case 41: 
      case 42: 
        return 4;
      case 36: 
      case 37: 
      case 38: 
        return 16;
      case 43: 
        return 3;
      case 44: 
      case 45: 
      case 46: 
        return 10;
      case 47: 
        return 13;
      case 48: 
        return 14;
      case 49: 
        return 15;
      case 110: 
        return 11;
      case 112: 
        return 12;
      }
      return 0;
    }
    if (value.code == Identifier.BOOLEAN_TYPE.code) {
      return 11;
    }
    if (value.code == Identifier.BYTE_TYPE.code) {
      return 2;
    }
    if (value.code == Identifier.SHORT_TYPE.code) {
      return 3;
    }
    if ((value.code == Identifier.LONG_TYPE.code) || (value.code == Identifier.BIGINT_TYPE.code)) {
      return 5;
    }
    if (value.code == Identifier.DECIMAL_TYPE.code) {
      return 10;
    }
    if (value.code == Identifier.STREAM_TYPE.code) {
      return 12;
    }
    if (value.code == Identifier.STRING_TYPE.code) {
      return 16;
    }
    if (value.code == Identifier.OBJECT_TYPE.code) {
      return 17;
    }
    return 0;
  }
  
  /**
   * A non-numeric e1 passes its code through and e2 is ignored; otherwise a 6 or 7 on either side
   * gives 7, else 10 with the larger scale of the sides coded 10, so 10 scale 2 with 3 gives 10
   * scale 2.
   */
  final void unify(ExprType e1, ExprType e2)
  {
    if (!e1.isNumeric()) {
      typeCode = e1.typeCode;
    } else if ((e1.typeCode == 6) || (e1.typeCode == 7) || (e2.typeCode == 6) || (e2.typeCode == 7)) {
      typeCode = 7;
    } else {
      typeCode = 10;
    }
    scale = 0;
    if (typeCode == 10)
    {
      if ((e1.typeCode == 10) && (scale < e1.scale)) {
        scale = e1.scale;
      }
      if ((e2.typeCode == 10) && (scale < e2.scale)) {
        scale = e2.scale;
      }
    }
  }
  
  final String getSqlName()
  {
    if ((typeCode >= 2) && (typeCode <= 10)) {
      return "NUMERIC";
    }
    return Variant.typeName(typeCode);
  }
  
  final String typeName()
  {
    return Variant.typeName(typeCode);
  }
  
  /**
   * Equal codes, or 0 or 1 on either side, are comparable; two codes above 1 match only when both
   * lie in 2 to 10, so 3 with 10 is true, 3 with 16 false, 0 with 16 true.
   */
  final boolean isComparable(ExprType b)
  {
    if (typeCode == b.typeCode) {
      return true;
    }
    if ((typeCode > 1) && (b.typeCode > 1))
    {
      if ((typeCode <= 10) && (b.typeCode <= 10)) {
        return true;
      }
      return false;
    }
    return true;
  }
  
  final boolean combineOperands(ExprType e1, ExprType e2, int op)
  {
    copyFrom(e1);
    return combineWith(e2, op);
  }
  
  /**
   * Needs code 13, 14 or 15 on at least one side, else false. Under op 9 a numeric left side takes
   * the right time code, so 3 with 14 gives 14. Under op 10 a time code with a numeric right keeps
   * its code; two equal time codes give 4, or 10 with scale 6 when both are 15; unequal ones fail.
   * Any other op fails.
   */
  final boolean intersectWith(ExprType e, int op)
  {
    boolean leftTime = (typeCode >= 13) && (typeCode <= 15);
    boolean rightTime = (e.typeCode >= 13) && (e.typeCode <= 15);
    boolean thisNumeric = (typeCode <= 5) || (typeCode == 10);
    boolean eNumeric = (e.typeCode <= 5) || (e.typeCode == 10);
    scale = 0;
    if ((!leftTime) && (!rightTime)) {
      return false;
    }
    if (typeCode <= 1) {
      typeCode = e.typeCode;
    } else if (e.typeCode <= 1) {
      // this side keeps its own code
    } else if (op == 9) {
      if ((rightTime) && (thisNumeric)) {
        typeCode = e.typeCode;
      } else if ((!leftTime) || (!eNumeric)) {
        return false;
      }
    } else if (op == 10) {
      if ((!leftTime) || (!eNumeric))
      {
        if ((!rightTime) || (!leftTime)) {
          return false;
        }
        if (typeCode != e.typeCode) {
          return false;
        }
        if (typeCode != 15) {
          typeCode = 4;
        } else {
          typeCode = 10;
          scale = 6;
        }
      }
    } else {
      return false;
    }
    mergeFlags(e);
    return true;
  }
  
  /**
   * Codes 0 and 1 defer to the other side. 17 joins only 18 or 12, giving 17; 12 joins only 18,
   * giving 12; other codes above 10 fail. Among numerics a 6 or 7 gives 7, otherwise op 12 gives
   * 10 and other ops the larger code, so 3 with 5 gives 5.
   */
  final boolean combineWith(ExprType e, int op)
  {
    if ((typeCode != e.typeCode) || (op == 12)) {
      if (typeCode <= 1) {
        typeCode = e.typeCode;
      } else if (e.typeCode <= 1) {
        // this side keeps its own code
      } else if ((typeCode == 17) || (e.typeCode == 17)) {
        if ((typeCode == 18) || (typeCode == 12) || (e.typeCode == 18) || (e.typeCode == 12)) {
          typeCode = 17;
        } else {
          return false;
        }
      } else if ((typeCode == 12) || (e.typeCode == 12)) {
        if ((typeCode == 18) || (e.typeCode == 18)) {
          typeCode = 12;
        } else {
          return false;
        }
      } else if ((typeCode > 10) || (e.typeCode > 10)) {
        return false;
      } else if ((typeCode != 6) && (e.typeCode != 6) && (typeCode != 7) && (e.typeCode != 7))
      {
        if (op == 12) {
          typeCode = 10;
        } else {
          typeCode = Math.max(typeCode, e.typeCode);
        }
      }
      else {
        typeCode = 7;
      }
    }
    mergeFlags(e);
    // Op 11 adds scales, op 12 fixes 15 whatever the code, others keep the larger: code 10 with
    // scales 2 and 3 gives 5 under op 11 and 3 otherwise.
    if ((typeCode == 10) || (op == 12)) {
      switch (op)
      {
      case 11: 
        scale += e.scale;
        break;
      case 12: 
        scale = 15;
        break;
      default: 
        scale = Math.max(scale, e.scale);
      }
    } else {
      scale = 0;
    }
    return true;
  }
  
  // flags: bits 0-7 and 8-15 hold up to two column sources, bits 24-26 their count,
  // the top two bits are kept as they are
  final void mergeFlags(ExprType e)
  {
    if (flags != e.flags)
    {
      int left = flags & 0x3FFFFFFF;
      int right = e.flags & 0x3FFFFFFF;
      if (left == 0) {
        left = right;
      } else if ((right != 0) && (right != left))
      {
        // Counts are multiples of 1 << 24: 16777216 is one source, 33554432 two, and 67108864
        // four, used once sources are no longer tracked.
        int leftCt = left & 0x7000000;
        int rightCt = right & 0x7000000;
        if ((leftCt <= 33554432) && (rightCt <= 33554432))
        {
          int col0 = left & 0xFF;
          int col1 = leftCt == 33554432 ? (left & 0xFF00) >> 8 : -1;
          int col2 = right & 0xFF;
          int col3 = rightCt == 33554432 ? (right & 0xFF00) >> 8 : -1;
          // Each new right-side index fills the second slot and raises the count: left 0x1000003
          // with right 0x1000005 gives 0x2000503, while a third distinct index pushes the count
          // past two and the word collapses to 67108864.
          if ((col2 != col0) && (col2 != col1))
          {
            leftCt += 16777216;
            col1 = col2;
          }
          if ((col3 != col0) && (col3 != col1) && (col3 != -1))
          {
            leftCt += 16777216;
            col1 = col3;
          }
          if (leftCt > 33554432) {
            left = 67108864;
          } else {
            left = (leftCt | col0 | col1 << 8);
          }
        }
        else
        {
          left = 67108864;
        }
      }
      flags = (((flags | e.flags) & 0xC0000000) + left);
    }
  }
  
  /**
   * Sets a count of 1; tableIndex reads only the low 8 bits of the width.
   */
  final void setWidth(int width)
  {
    // Replaces the whole word, so both top bits, the nullable sign bit among them, are cleared.
    flags = (0x1000000 + width);
  }
  
  final int tableIndex()
  {
    return flags & 0xFF;
  }
  
  final boolean isNullable()
  {
    return flags < 0;
  }
  
  final boolean isMultiTable()
  {
    return (flags & 0x7000000) >= 33554432;
  }
  
  /**
   * Tests only bit 24, so a count of 1 is single while the merged counts 2 and 4 are not.
   */
  final boolean isSingleTable()
  {
    return (flags & 0x1000000) != 0;
  }
  
  final boolean isConstant()
  {
    return (flags & 0x7FFFFFFF) == 0;
  }
  
  final boolean isDateLike()
  {
    return (typeCode == 14) || (typeCode == 15);
  }
  
  final boolean isTimeLike()
  {
    return (typeCode == 13) || (typeCode == 15);
  }
  
  final boolean isExact()
  {
    if ((typeCode >= 2) && (typeCode <= 5)) {
      return true;
    }
    if (typeCode == 10) {
      return scale == 0;
    }
    return false;
  }
  
  static final boolean isNumericType(int typeCode)
  {
    return (typeCode >= 2) && (typeCode <= 10);
  }
  
  final boolean isNumeric()
  {
    return (typeCode >= 2) && (typeCode <= 10);
  }
  
  final boolean isBinary()
  {
    return typeCode == 16;
  }
  
  final boolean isValueType()
  {
    return (typeCode != 12) && (typeCode != 11);
  }
  
  final boolean isUnknown()
  {
    return typeCode == 12;
  }
  
  final boolean isAssignableFrom(ExprType e)
  {
    if ((typeCode == e.typeCode) || (typeCode <= 1) || (e.typeCode <= 1)) {
      return true;
    }
    if (typeCode <= 10)
    {
      if (e.typeCode <= 10) {
        return true;
      }
      return false;
    }
    return false;
  }
  
  final void copyFrom(ExprType e)
  {
    flags = e.flags;
    typeCode = e.typeCode;
    scale = e.scale;
  }
  
  /**
   * A scale given with any code but 10 is dropped, so ExprType(0, 3, 2) has scale 0.
   */
  ExprType(int flags, int typeCode, int scale)
  {
    this.flags = flags;
    this.typeCode = typeCode;
    this.scale = (typeCode == 10 ? scale : 0);
  }
  
  ExprType() {}
}
