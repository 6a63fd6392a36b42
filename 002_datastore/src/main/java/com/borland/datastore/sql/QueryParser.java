/*
 * Turns a parsed query tree back into SQL text for the current dialect and hands parsing to an
 * OperatorNames instance. generateSql walks the tree through appendAst, which dispatches on tag
 * ranges: binary operators, unary and function-style operators, literals, aggregate forms, then
 * statements, lists, CASE and aliases. Every piece reaches the shared buffer through appendRaw or
 * appendText, which use the needsSpace field to put one space between adjacent words. setDialect
 * has to run before identifiers are written, since quoting reads the dialect, and as buffer and
 * needsSpace are fields, one instance builds one string at a time.
 */
package com.borland.datastore.sql;

import java.util.Locale;

public class QueryParser
{
  // operator precedence indexed by AST tag; 0 means no parenthesizing
  static int[] precedence = new int[90];
  
  StringBuffer buffer;
  boolean needsSpace;
  OperatorNames parser;
  SqlDialect dialect;
  
  /**
   * prec is the binding strength the caller's context demands; a child whose own nonzero
   * precedence is lower gets wrapped in parentheses.
   */
  private final void appendAst(AST parent, int prec)
  {
    if (parent.tag <= 17)
    {
      if (parent.tag >= 13)
      {
        appendKeyword(OperatorNames.keywordOf(parent.tag));
        appendRaw("(");
        appendAst(parent.args[0], 0);
        appendRaw(",");
        appendAst(parent.args[1], 0);
        appendText(")");
      }
      else
      {
        // The left operand gets localPrec and the right one localPrec + 1, so a child of equal
        // precedence is wrapped only on the right.
        int localPrec = precedence[parent.tag];
        // For example tag 9 (precedence 5) under tag 11 (precedence 6) is wrapped because 6 > 5,
        // while a tag with precedence 0 is never wrapped.
        if ((prec > localPrec) && (localPrec > 0)) {
          appendText("(");
        }
        appendAst(parent.args[0], localPrec);
        appendKeyword(OperatorNames.keywordOf(parent.tag));
        appendAst(parent.args[1], localPrec + 1);
        if ((prec > localPrec) && (localPrec > 0)) {
          appendText(")");
        }
      }
    }
    else if (parent.tag <= 37)
    {
      if ((parent.tag >= 21) && (parent.tag <= 29))
      {
        appendText(OperatorNames.nameOf(parent.tag) + "(");
        appendAst(parent.args[0], 0);
        appendText(")");
      }
      else
      {
        String symbol = OperatorNames.nameOf(parent.tag);
        // Tags 18 to 20 write their symbol before the operand and tags 30 to 37 after it, in both
        // cases outside any parentheses.
        if (parent.tag <= 20) {
          appendText(symbol);
        }
        int localPrec = precedence[parent.tag];
        if ((prec > localPrec) && (localPrec > 0)) {
          appendText("(");
        }
        appendAst(parent.args[0], localPrec);
        if ((prec > localPrec) && (localPrec > 0)) {
          appendText(")");
        }
        if (parent.tag >= 30) {
          appendText(symbol);
        }
      }
    }
    else if (parent.tag <= 55)
    {
      switch (parent.tag)
      {
      case 48: 
        appendText(parent.intValue != 0 ? "TRUE" : "FALSE");
        break;
      case 53: 
        appendRaw("'");
        // Embedded quotes are doubled so the value cannot close the literal early: it's becomes
        // 'it''s'.
        appendRaw(parent.value.toString().replace("'", "''"));
        appendRaw("'");
        break;
      case 39: 
      case 40: 
      case 41: 
        appendText(Integer.toString(parent.intValue));
        break;
      case 50: 
        appendOptionalValue(47, 71, parent.value);
        break;
      case 51: 
        appendOptionalValue(48, 72, parent.value);
        break;
      case 52: 
        appendOptionalValue(49, 73, parent.value);
        break;
      default: 
        appendText(parent.value.toString());
      }
    }
    else if (parent.tag <= 60)
    {
      // Tags 56 to 60 map in order to keywords 95 to 99, e.g. tag 58 to 97; a null argument prints
      // * and a nonzero intValue puts keyword 80 before the argument.
      appendKeyword(95 + parent.tag - 56);
      appendRaw("(");
      if (parent.args[0] == null) {
        appendRaw("*");
      } else {
        if (parent.intValue != 0) {
          appendKeyword(80);
        }
        appendAst(parent.args[0], 0);
      }
      appendText(")");
    }
    else
    {
      int i;
      switch (parent.tag)
      {
      // args[1] is the list after keyword 55, or * when null, and args[0] follows keyword 56;
      // args[2] to args[5] are optional and introduced by keywords 57, 92 and 93, 94, and 102 and
      // 93, and a nonzero intValue adds DISTINCT.
      case 61: 
        appendKeyword(55);
        appendRaw(" ");
        if (parent.intValue != 0) {
          appendRaw("DISTINCT ");
        }
        if (parent.args[1] == null) {
          appendRaw("*");
        } else {
          appendAst(parent.args[1], 0);
        }
        appendRaw(" ");
        appendKeyword(56);
        appendAst(parent.args[0], 0);
        if (parent.args[2] != null)
        {
          appendRaw(" ");
          appendKeyword(57);
          appendRaw(" ");
          appendAst(parent.args[2], 0);
        }
        if (parent.args[3] != null)
        {
          appendRaw(" ");
          appendKeyword(92);
          appendKeyword(93);
          appendAst(parent.args[3], 0);
        }
        if (parent.args[4] != null)
        {
          appendRaw(" ");
          appendKeyword(94);
          appendAst(parent.args[4], 0);
        }
        if (parent.args[5] != null)
        {
          appendKeyword(102);
          appendKeyword(93);
          appendAst(parent.args[5], 0);
        }
        return;
      case 78: 
        // UNION: the selects, with ALL unless duplicates are dropped
        for (i = 0; i < parent.args[0].args.length; i++)
        {
          if (i > 0) {
            appendRaw(parent.intValue != 0 ? " UNION " : " UNION ALL ");
          }
          appendAst(parent.args[0].args[i], 0);
        }
        return;
      case 66: 
        // Either a sub-expression or an ordinal held in the low 31 bits of intValue; the sign bit
        // appends keyword 90, so 0x80000002 prints 2 and then that keyword.
        if (parent.args != null) {
          appendAst(parent.args[0], 0);
        } else {
          appendText(Integer.toString(parent.intValue & 0x7FFFFFFF));
        }
        if ((parent.intValue & 0x80000000) != 0) {
          appendKeyword(90);
        }
        return;
      case 67: 
        // Tag 67 leaves the switch and takes the alias step below.
        break;
      case 68: 
        appendDottedName(parent.pos, (Object[])parent.value);
        return;
      case 69: 
        appendColumnRef(parent.pos, (Object[])parent.value);
        return;
      case 70: 
        QueryError.internalError();
        break;
      case 71: 
        appendKeyword(60);
        appendRaw("(");
        appendAst(parent.args[0], 0);
        appendRaw(",");
        appendAst(parent.args[1], 0);
        if (parent.args[2] != null)
        {
          appendRaw(",");
          appendAst(parent.args[2], 0);
        }
        appendText(")");
        return;
      case 72: 
        appendAst(parent.args[0], 0);
        for (i = 1; i < parent.args.length; i++)
        {
          appendRaw(",");
          appendAst(parent.args[i], 0);
        }
        return;
      case 73: 
        appendDottedName(parent.pos, (Object[])parent.value);
        appendRaw("(");
        if (parent.args != null)
        {
          appendAst(parent.args[0], 0);
          for (i = 1; i < parent.args.length; i++)
          {
            appendRaw(",");
            appendAst(parent.args[i], 0);
          }
        }
        appendText(")");
        return;
      case 74: 
        if (parent.value == null) {
          appendRaw("?");
        } else {
          appendRaw(":");
          appendIdentifier(parent.pos, true, parent.value);
        }
        return;
      case 75: 
        appendAst(parent.args[0], 0);
        appendKeyword(91);
        appendAst(parent.args[1], 0);
        appendKeyword(23);
        appendAst(parent.args[2], 0);
        return;
      case 76: 
        appendAst(parent.args[0], 0);
        appendKeyword(100);
        appendAst(parent.args[1], 0);
        if (parent.args[2] != null)
        {
          appendKeyword(101);
          appendAst(parent.args[2], 0);
        }
        return;
      case 79: 
        // CASE [operand] WHEN ... THEN ... [ELSE ...] END
        appendKeyword(83);
        if (parent.args[0] != null) {
          appendAst(parent.args[0], 0);
        }
        // Pairs sit at (1,2), (3,4) and on, and the loop leaves i on the last slot, the optional
        // else part: with six args, args[0] is the operand, two pairs follow and args[5] is the
        // else, so the length must be even.
        for (i = 1; i < parent.args.length - 1; i += 2)
        {
          appendKeyword(84);
          appendAst(parent.args[i], 0);
          appendKeyword(85);
          appendAst(parent.args[i + 1], 0);
        }
        if (parent.args[i] != null)
        {
          appendKeyword(86);
          appendAst(parent.args[i], 0);
        }
        appendKeyword(87);
        return;
      default: 
        QueryError.internalError();
        return;
      }
      // expression with an optional alias
      appendAst(parent.args[0], 0);
      if (parent.value != null)
      {
        appendRaw(" AS ");
        appendIdentifier(parent.pos, true, parent.value);
      }
    }
  }
  
  /**
   * Slot 3 is blanked so appendDottedName writes only the qualifiers, then the column is written
   * on its own and put back, leaving the caller's array as it was.
   */
  private final void appendColumnRef(int style, Object[] strings)
  {
    Object column = strings[3];
    strings[3] = null;
    appendDottedName(style, strings);
    if (column != null)
    {
      appendIdentifier(style, true, column);
      strings[3] = column;
    }
  }
  
  /**
   * Style 2 accepts only lowercase letters and digits, style 3 only uppercase letters and digits,
   * other styles any letter or digit; '_' and '$' pass anywhere but first. Under style 3, ORDER_1
   * needs no quotes while Order and _X do.
   */
  private final boolean needsQuoting(String name)
  {
    char[] ch = name.toCharArray();
    switch (dialect.getIdentifierStyle())
    {
    case 2: 
      for (int i = 0; i < ch.length; i++)
      {
        char c = ch[i];
        if (((c != '_') && (c != '$')) || (i <= 0))
        {
          if ((c >= '0') && (c <= '9')) {
            continue;
          }
          if (!Character.isLowerCase(c)) {
            return true;
          }
        }
      }
      break;
    case 3: 
      for (int i = 0; i < ch.length; i++)
      {
        char c = ch[i];
        if (((c != '_') && (c != '$')) || (i <= 0))
        {
          if ((c >= '0') && (c <= '9')) {
            continue;
          }
          if (!Character.isUpperCase(c)) {
            return true;
          }
        }
      }
      break;
    default: 
      for (int i = 0; i < ch.length; i++)
      {
        char c = ch[i];
        if (((c == '_') || (c == '$')) && (i > 0)) {
          continue;
        }
        if (!Character.isLetterOrDigit(c)) {
          return true;
        }
      }
    }
    return false;
  }
  
  private final void appendDottedName(int style, Object[] strings)
  {
    boolean first = true;
    // Walks from the highest index down, skipping null slots, so the last non-null entry is
    // written first and is the one passed as first.
    for (int i = strings.length - 1; i >= 0; i--) {
      if (strings[i] != null)
      {
        if (!first) {
          appendRaw(".");
        }
        appendIdentifier(style, first, strings[i]);
        first = false;
      }
    }
  }
  
  /**
   * Written bare only when not reserved, accepted by the dialect and passed by needsQuoting;
   * otherwise it goes in double quotes, after mustBeQuoted is called for quoted style 0, or for
   * style 5 when this is the first part.
   */
  private final void appendIdentifier(int style, boolean isFirst, Object value)
  {
    String name = value.toString();
    if ((!parser.isReserved(name)) && (dialect.isValidIdentifier(name)) && (!needsQuoting(name))) {
      appendText(name);
    } else {
      switch (dialect.getQuotedIdentifierStyle())
      {
      case 0: 
        QueryError.mustBeQuoted(style, value);
        break;
      case 5: 
        if (isFirst) {
          QueryError.mustBeQuoted(style, value);
        }
        break;
      }
      appendRaw("\"");
      appendText(name);
      appendRaw("\"");
    }
  }
  
  /**
   * A null value writes allTag alone; otherwise noneTag is followed by the value in single quotes.
   */
  private final void appendOptionalValue(int noneTag, int allTag, Object value)
  {
    if (value == null)
    {
      appendKeyword(allTag);
    }
    else
    {
      appendKeyword(noneTag);
      appendRaw(" '");
      appendRaw(value.toString());
      appendRaw("'");
    }
  }
  
  private final void appendKeyword(int tag)
  {
    appendText(Keywords.nameOf(tag));
  }
  
  /**
   * Clears needsSpace, so a word following ( or , is joined without a space.
   */
  private final void appendRaw(String str)
  {
    buffer.append(str);
    needsSpace = false;
  }
  
  /**
   * A space goes in only when the previous text ended in an identifier character or ')' and this
   * one starts with one or '(': ) then AND gives ) AND. Empty text is skipped and leaves
   * needsSpace untouched.
   */
  private final void appendText(String str)
  {
    if (str.length() == 0) {
      return;
    }
    char nch = str.charAt(0);
    if ((needsSpace) && ((Character.isJavaIdentifierPart(nch)) || (nch == '('))) {
      buffer.append(" ");
    }
    buffer.append(str);
    char ch = str.charAt(str.length() - 1);
    needsSpace = (Character.isJavaIdentifierPart(ch)) || (ch == ')');
  }
  
  public final String generateSql(AST ast)
  {
    // A fresh buffer per call; afterwards it is dropped and needsSpace reset so the next call
    // starts clean.
    buffer = new StringBuffer();
    appendAst(ast, 0);
    String q = buffer.toString();
    buffer = null;
    needsSpace = false;
    return q;
  }
  
  public final AST parse(String query)
  {
    return parser.parse(query, dialect);
  }
  
  public QueryParser()
  {
    parser = new OperatorNames();
  }
  
  public final void setDialect(SqlDialect dialect, Locale locale)
  {
    this.dialect = dialect;
    parser.setDialect(dialect, locale);
  }
  
  static
  {
    // Tags 1 and 2 bind loosest at 1 and 2, tags 18 and 19 tightest at 7, and tags 30 to 37 all
    // share 4.
    precedence[1] = 1;
    precedence[2] = 2;
    precedence[9] = 5;
    precedence[10] = 5;
    precedence[11] = 6;
    precedence[12] = 6;
    precedence[18] = 7;
    precedence[19] = 7;
    precedence[20] = 3;
    precedence[30] = 4;
    precedence[31] = 4;
    precedence[32] = 4;
    precedence[33] = 4;
    precedence[34] = 4;
    precedence[35] = 4;
    precedence[36] = 4;
    precedence[37] = 4;
  }
}
