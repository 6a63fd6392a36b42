/*
 * Turns one SQL string into an AST in two passes. tokenize first records every token in parallel
 * arrays (kind, start and end offsets, and a value: an interned Identifier for names, a ready-made
 * AST leaf for literals). A recursive-descent parser then walks those arrays through the cursor t,
 * one method per precedence level or clause. Two collections are shared across the descent:
 * parameters gathers every ? and :name of the statement, and aggregates gathers the aggregate
 * calls of the SELECT being read. parse must run in order (tokenize, parseStatement, then the end
 * check), and it drops the text and token values afterwards. The static helpers map binary and
 * unary tags back to SQL names.
 */
package com.borland.datastore.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;
import java.util.Vector;

/**
 * Reads one SQL statement into an AST (the node shapes are listed on AST), and names the
 * operators for the generator and for error messages. One instance parses one statement at a time.
 * <p>Statements: SELECT [DISTINCT] items FROM tables [WHERE] [GROUP BY columns] [HAVING]
 * [ORDER BY]; INSERT INTO t [(columns)] VALUES (...) or SELECT; UPDATE t SET c = e, ... [WHERE];
 * DELETE FROM t [WHERE]; CREATE TABLE t (column type [DEFAULT literal] [NOT NULL] [PRIMARY KEY |
 * UNIQUE], ... [[CONSTRAINT n] PRIMARY KEY | UNIQUE (columns)]); CREATE [UNIQUE] INDEX n ON t
 * (column [ASC | DESC], ...); DROP TABLE t; DROP INDEX n ON t; ALTER TABLE t ADD [COLUMN] definition
 * | DROP [COLUMN] c | DROP INDEX n | DROP CONSTRAINT n | ALTER [COLUMN] c SET DEFAULT literal |
 * ALTER [COLUMN] c DROP DEFAULT, ...; LOCK TABLE t, .... Tables are joined by listing them in FROM
 * or with [INNER] JOIN ... ON; SELECTs are combined with UNION [ALL].
 */
class OperatorNames
{
  // token kinds other than keywords, which use their keyword number
  private static final int END = 0;
  /**
   * Negative kinds keep names and literals apart from keyword numbers, which are all positive, and
   * from END, which is 0.
   */
  private static final int NAME = -1;
  private static final int LITERAL = -2;
  // punctuation is the negated character
  private static final int OPEN = -'(';
  private static final int CLOSE = -')';
  private static final int COMMA = -',';
  private static final int DOT = -'.';
  private static final int SEMICOLON = -';';
  private static final int QUESTION = -'?';
  private static final int COLON = -':';
  /**
   * The two-character || operator gets this kind, built from a single '|'. A lone '|' is not
   * accepted punctuation, so the lexer rejects it.
   */
  private static final int CONCAT = -'|';

  // keywords the parser looks for
  private static final int MINUS = 9, STAR = 10, POSITION = 13, TRIM = 14, LTRIM = 15, RTRIM = 16,
    NOT = 17, IS = 18, NULL = 19, TRUE = 20, FALSE = 21, UNKNOWN = 22, AND = 23, UPPER = 24,
    LOWER = 25, CHAR_LENGTH = 26, CHARACTER_LENGTH = 27, EXTRACT = 28, CAST = 29, AS = 30,
    BOTH = 31, LEADING = 32, TRAILING = 33, FOR = 34, IN = 35, CHARACTER = 37, DOUBLE = 39,
    DATE = 47, TIME = 48, TIMESTAMP = 49, PRECISION = 50, VARYING = 51, INSERT = 52, INTO = 53,
    VALUES = 54, SELECT = 55, FROM = 56, WHERE = 57, UPDATE = 58, SET = 59, SUBSTRING = 60,
    DELETE = 61, CREATE = 62, TABLE = 63, INDEX = 64, UNIQUE = 65, PRIMARY = 66, KEY = 67, ON = 68,
    DROP = 69, ALTER = 70, CURRENT_DATE = 71, CURRENT_TIMESTAMP = 73, ADD = 74, COLUMN = 75,
    DEFAULT = 76, CONSTRAINT = 77, LOCK = 78, ALL = 79, DISTINCT = 80, ASC = 81, OR = 82, CASE = 83,
    WHEN = 84, THEN = 85, ELSE = 86, END_CASE = 87, DESC = 90,
    BETWEEN = 91, GROUP = 92, BY = 93, HAVING = 94, AVG = 95, COUNT = 99, LIKE = 100, ESCAPE = 101,
    ORDER = 102, UNION = 103, JOIN = 104, INNER = 105, YEAR = 114, SECOND = 119;

  // keyword of each binary tag; the generator prints tags 13-17 as keyword(a,b)
  private static final int[] binaryKeywords = { 0, OR, AND, 2, 3, 4, 5, 6, 7, 8, MINUS, STAR, 11, 12,
    POSITION, TRIM, LTRIM, RTRIM };
  /**
   * Indexed by tag minus 18. Signs are tags 18 and 19, NOT is 20, LOWER 21, UPPER 22, CHAR_LENGTH
   * 23, YEAR to SECOND 24-29, and the IS tests 30-37. The parser builds unary nodes with exactly
   * these tags.
   */
  private static final String[] unaryNames = { "+", "-", "NOT", "LOWER", "UPPER", "CHAR_LENGTH",
    "YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND", "IS TRUE", "IS FALSE", "IS NULL",
    "IS UNKNOWN", "IS NOT TRUE", "IS NOT FALSE", "IS NOT NULL", "IS NOT UNKNOWN" };

  /**
   * Set by setDialect or parse; it decides how the case of plain and quoted identifiers is
   * settled.
   */
  private SqlDialect dialect;
  private Locale locale;
  private String text;
  /**
   * Offset of the first character of each line; entry 0 stays 0 from the fresh array, and
   * lineCount says how many entries are valid.
   */
  private int[] lineStarts;
  private int lineCount;
  // the tokens of the statement
  private int count;
  /**
   * The four arrays are indexed by token number and always grow together, so one index addresses
   * one token in all of them.
   */
  private int[] kinds;
  private int[] starts;
  private int[] ends;
  /**
   * An Identifier for NAME tokens, the literal's AST for LITERAL tokens, and null for keywords and
   * punctuation.
   */
  private Object[] values;
  // the current token
  private int t;
  // parameters of the statement and aggregates of the innermost SELECT
  private ExprSet parameters;
  /**
   * Null outside any SELECT, so an aggregate read elsewhere is built but not collected.
   */
  private ExprSet aggregates;

  /**
   * tag must be 0-17. For comparison tags 3-8 the entry is tag minus 1, the keyword of the
   * operator symbol, so tag 3 gives keyword 2, "<>".
   */
  static int keywordOf(int tag)
  {
    return binaryKeywords[tag];
  }

  /**
   * For example, tag 10 maps to keyword 9, which is "-".
   */
  static String binaryName(int tag)
  {
    return Keywords.nameOf(keywordOf(tag));
  }

  /**
   * The name of a unary tag (18-37): a sign, NOT, a function, or an IS test.
   */
  static String nameOf(int tag)
  {
    // tag must lie between 18 and 37. For example, tag 36 reads index 18, "IS NOT NULL".
    return unaryNames[tag - 18];
  }

  final void setDialect(SqlDialect dialect, Locale locale)
  {
    this.dialect = dialect;
    // A null locale falls back to the platform default rather than leaving caseOf without one.
    this.locale = locale == null ? Locale.getDefault() : locale;
  }

  /**
   * True for the words of the SQL grammar, which an identifier must be quoted to use.
   */
  final boolean isReserved(String name)
  {
    // English upper-casing keeps the keyword lookup independent of the default locale's case
    // rules.
    int keyword = Keywords.lookup(name.toUpperCase(Locale.ENGLISH));
    // Keyword numbers 2-11 are operator symbols, so only numbers above 11 are words.
    return keyword > 11;
  }

  final AST parse(String query, SqlDialect dialect)
  {
    this.dialect = dialect;
    if (locale == null) {
      locale = Locale.getDefault();
    }
    text = query;
    // A fresh pooled buffer for each statement; it is filled by parsePrimary and attached by
    // addParameters.
    parameters = ExprSet.create();
    // Cleared so that a statement other than SELECT collects no aggregates.
    aggregates = null;
    try
    {
      tokenize();
      AST statement = parseStatement();
      // A single trailing semicolon is optional.
      accept(SEMICOLON);
      // Any token left after the statement, such as a second statement, is reported at that token.
      if (kinds[t] != END) {
        error(15);
      }
      return statement;
    }
    finally
    {
      // Runs whether parsing returns or throws, so the instance keeps neither the query text nor
      // the literal and name values between statements.
      text = null;
      values = null;
    }
  }

  //
  // Lexer
  //

  private final int posOf(int offset)
  {
    // Steps back from the last line until one starts at or before offset.
    int line = lineCount;
    while (lineStarts[line - 1] > offset) {
      line--;
    }
    // Packs the 1-based line into the high 16 bits and the 1-based column into the low bits. For
    // "SELECT\nx" at offset 7, lineStarts is {0, 7}, so the line is 2, the column is 7 - 7 + 1 =
    // 1, and the result is 2 << 16 | 1.
    return line << 16 | offset - lineStarts[line - 1] + 1;
  }

  private final void lexError(int message, int offset)
  {
    // Lexical errors have no token yet, so the token text is empty.
    QueryError.syntaxError(message, posOf(offset), "");
  }

  private final void addToken(int kind, int start, int end, Object value)
  {
    // Doubles all four parallel arrays at once so that every token keeps one index in each of
    // them.
    if (count == kinds.length)
    {
      int[] k = new int[count * 2];
      int[] s = new int[count * 2];
      int[] e = new int[count * 2];
      Object[] v = new Object[count * 2];
      System.arraycopy(kinds, 0, k, 0, count);
      System.arraycopy(starts, 0, s, 0, count);
      System.arraycopy(ends, 0, e, 0, count);
      System.arraycopy(values, 0, v, 0, count);
      kinds = k;
      starts = s;
      ends = e;
      values = v;
    }
    kinds[count] = kind;
    starts[count] = start;
    ends[count] = end;
    values[count++] = value;
  }

  private final void findLines()
  {
    lineStarts = new int[16];
    lineCount = 1;
    int n = text.length();
    for (int i = 0; i < n; i++)
    {
      char c = text.charAt(i);
      // A line ends at \n, or at a \r that is not followed by \n, so a \r\n pair counts once. For
      // "a\r\nb" the only entry added is 3.
      if (c == '\n' || (c == '\r' && (i + 1 == n || text.charAt(i + 1) != '\n')))
      {
        if (lineCount == lineStarts.length)
        {
          int[] list = new int[lineCount * 2];
          System.arraycopy(lineStarts, 0, list, 0, lineCount);
          lineStarts = list;
        }
        lineStarts[lineCount++] = i + 1;
      }
    }
  }

  private final void tokenize()
  {
    findLines();
    count = 0;
    t = 0;
    kinds = new int[32];
    starts = new int[32];
    ends = new int[32];
    values = new Object[32];
    String s = text;
    int n = s.length();
    int i = 0;
    while (true)
    {
      // blanks and comments
      while (i < n)
      {
        char c = s.charAt(i);
        if (Character.isWhitespace(c)) {
          i++;
        } else if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-')
        {
          // A -- comment runs up to the line break; the break itself is then skipped as
          // whitespace.
          while (i < n && s.charAt(i) != '\n' && s.charAt(i) != '\r') {
            i++;
          }
        }
        else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*')
        {
          int end = s.indexOf("*/", i + 2);
          if (end < 0) {
            lexError(4, i);
          }
          i = end + 2;
        }
        else {
          break;
        }
      }
      if (i >= n)
      {
        // END sits at the text's length, so errors past the last token point to the end of the
        // query.
        addToken(END, n, n, null);
        return;
      }
      int start = i;
      char c = s.charAt(i);
      char next = i + 1 < n ? s.charAt(i + 1) : 0;
      // Checked before letters because X is itself a letter; X'...' is a binary literal, while
      // other words starting with X are names.
      if ((c == 'X' || c == 'x') && next == '\'') {
        i = scanBinary(start);
      } else if (Character.isLetter(c))
      {
        while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '$')) {
          i++;
        }
        String word = s.substring(start, i);
        // Keyword tokens carry no value. Every other word becomes a name, interned after the
        // dialect settles its case.
        int keyword = Keywords.lookup(word.toUpperCase(Locale.ENGLISH));
        if (keyword > 11) {
          addToken(keyword, start, i, null);
        } else {
          addToken(NAME, start, i, Identifier.create(caseOf(dialect.getIdentifierStyle(), word)));
        }
      }
      else if (c == '"') {
        i = scanQuoted(start, '"', 8);
      } else if (c == '\'') {
        i = scanQuoted(start, '\'', 5);
      } else if (Character.isDigit(c) || (c == '.' && Character.isDigit(next))) {
        i = scanNumber(start);
      } else
      {
        // Two-character operators are tried first, so "<=" reads as one token rather than "<"
        // followed by "=". != becomes kind 2, the same as <>.
        String two = s.substring(i, Math.min(n, i + 2));
        int kind;
        if (two.equals("!=")) {
          kind = 2;
        } else if (two.equals("||")) {
          kind = CONCAT;
        } else {
          kind = Keywords.lookup(two);
        }
        if (kind != 0) {
          i += 2;
        } else
        {
          // Then single symbols such as < or +, and last the punctuation in the string, which
          // becomes the negated character. Any other character is error 0.
          kind = Keywords.lookup(String.valueOf(c));
          if (kind == 0)
          {
            if ("(),.;?:".indexOf(c) < 0) {
              lexError(0, i);
            }
            kind = -c;
          }
          i++;
        }
        addToken(kind, start, i, null);
      }
    }
  }

  /**
   * Style 2 lowers and style 3 raises the name's case using the parser's locale; any other style
   * keeps the name as written.
   */
  private final String caseOf(int style, String name)
  {
    switch (style)
    {
    case 2:
      return name.toLowerCase(locale);
    case 3:
      return name.toUpperCase(locale);
    default:
      return name;
    }
  }

  /**
   * A doubled quote stands for one. Strings become literals, delimited identifiers names.
   */
  private final int scanQuoted(int start, char quote, int unclosed)
  {
    // The unclosed code is 8 for a delimited identifier and 5 for a string, reported at the
    // opening quote. For example, 'it''s' yields it's.
    StringBuffer value = new StringBuffer();
    int n = text.length();
    int i = start + 1;
    while (true)
    {
      if (i >= n) {
        lexError(unclosed, start);
      }
      char c = text.charAt(i++);
      if (c == quote)
      {
        if (i < n && text.charAt(i) == quote) {
          i++;
        } else {
          break;
        }
      }
      value.append(c);
    }
    if (quote == '\'') {
      // A string becomes a tag 53 literal whose value is the unescaped text.
      addToken(LITERAL, start, i, AST.leaf(posOf(start), 53, value.toString(), 0));
    } else {
      // A delimited identifier gets the dialect's quoted-identifier style instead of the plain
      // one.
      addToken(NAME, start, i, Identifier.create(caseOf(dialect.getQuotedIdentifierStyle(), value.toString())));
    }
    return i;
  }

  private final int scanBinary(int start)
  {
    int n = text.length();
    int i = start + 2;
    int end = text.indexOf('\'', i);
    if (end < 0) {
      lexError(5, start);
    }
    // An odd number of hex digits is error 9, reported at the closing quote.
    if ((end - i) % 2 != 0) {
      lexError(9, end);
    }
    byte[] bytes = new byte[(end - i) / 2];
    for (int b = 0; b < bytes.length; b++, i += 2)
    {
      // Each pair of digits makes one byte, so X'1F' becomes the single byte 31. A non-hex digit
      // is error 9, reported at that digit.
      int high = Character.digit(text.charAt(i), 16);
      int low = Character.digit(text.charAt(i + 1), 16);
      if (high < 0 || low < 0) {
        lexError(9, high < 0 ? i : i + 1);
      }
      bytes[b] = (byte) (high << 4 | low);
    }
    // A tag 55 literal; the token runs through the closing quote.
    addToken(LITERAL, start, end + 1, AST.leaf(posOf(start), 55, bytes, 0));
    return end + 1;
  }

  /**
   * Whole numbers become INT, LONG or DECIMAL literals by size, numbers with a point DECIMAL, and
   * numbers with an exponent DOUBLE.
   */
  private final int scanNumber(int start)
  {
    String s = text;
    int n = s.length();
    int i = start;
    while (i < n && Character.isDigit(s.charAt(i))) {
      i++;
    }
    boolean point = i < n && s.charAt(i) == '.';
    if (point)
    {
      i++;
      while (i < n && Character.isDigit(s.charAt(i))) {
        i++;
      }
    }
    boolean exponent = i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E');
    if (exponent)
    {
      i++;
      if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
        i++;
      }
      int digits = i;
      while (i < n && Character.isDigit(s.charAt(i))) {
        i++;
      }
      // An exponent needs at least one digit after its optional sign, so "1e" and "1e+" are error
      // 2.
      if (i == digits) {
        lexError(2, start);
      }
    }
    // A number glued to a letter, an underscore or a further point, as in "12abc" or "1.2.3", is
    // error 2 after an exponent and error 3 otherwise.
    if (i < n && (Character.isLetter(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
      lexError(exponent ? 2 : 3, start);
    }
    String number = s.substring(start, i);
    int pos = posOf(start);
    AST literal;
    if (exponent)
    {
      double d = Double.parseDouble(number);
      // An exponent too large for a double is error 6. Text that is not zero but rounds to zero,
      // such as 1e-400, is error 7; "0e5" passes because its BigDecimal is zero.
      if (Double.isInfinite(d)) {
        lexError(6, start);
      }
      if (d == 0 && new BigDecimal(number).signum() != 0) {
        lexError(7, start);
      }
      literal = AST.leaf(pos, 44, new Double(d), 0);
    }
    else if (point) {
      // Tag 47 keeps the written scale, so 1.50 stays 1.50.
      literal = AST.leaf(pos, 47, new BigDecimal(number), 0);
    } else
    {
      // The text has no sign (a minus is its own token), so the value is never negative.
      BigInteger whole = new BigInteger(number);
      // Fewer than 32 bits fits an int: 2147483647 has 31 bits and becomes tag 41 in intValue.
      // 2147483648 has 32 bits and becomes a tag 42 Long. Values from 2 to the 63rd power upward
      // become tag 47 BigDecimals.
      if (whole.bitLength() < 32) {
        literal = AST.leaf(pos, 41, null, whole.intValue());
      } else if (whole.bitLength() < 64) {
        literal = AST.leaf(pos, 42, new Long(whole.longValue()), 0);
      } else {
        literal = AST.leaf(pos, 47, new BigDecimal(whole), 0);
      }
    }
    addToken(LITERAL, start, i, literal);
    return i;
  }

  //
  // Parser helpers
  //

  private final int pos()
  {
    return posOf(starts[t]);
  }

  private final String tokenText(int token)
  {
    // END has no text of its own, so messages name the end of the query instead.
    if (kinds[token] == END) {
      return "end of query";
    }
    return text.substring(starts[token], ends[token]);
  }

  private final void error(int message)
  {
    // Syntax errors are reported at the current token, quoting its text.
    QueryError.syntaxError(message, pos(), tokenText(t));
  }

  private static String nameOfKind(int kind)
  {
    if (kind > 0) {
      return Keywords.nameOf(kind);
    }
    if (kind == NAME) {
      return "identifier";
    }
    if (kind == LITERAL) {
      return "literal";
    }
    // Punctuation kinds are negated characters, so negating them gives back the character, for
    // example CLOSE gives ')'.
    return kind == CONCAT ? "||" : String.valueOf((char) -kind);
  }

  private final void expected(int kind)
  {
    QueryError.expected(pos(), nameOfKind(kind), tokenText(t));
  }

  /**
   * Moves the cursor only on a match, which lets optional words be tried one after another.
   */
  private final boolean accept(int kind)
  {
    if (kinds[t] == kind)
    {
      t++;
      return true;
    }
    return false;
  }

  private final void expect(int kind)
  {
    if (!accept(kind)) {
      expected(kind);
    }
  }

  private final Identifier name()
  {
    if (kinds[t] != NAME) {
      expected(NAME);
    }
    // Returns the interned Identifier, so callers compare names by identity.
    return (Identifier) values[t++];
  }

  private final AST addParameters(AST statement, int index)
  {
    // Only a statement that has parameters gets the list, in the order they appear in the text, in
    // its parameter slot; otherwise the slot stays null.
    if (parameters.size > 0) {
      statement.args[index] = AST.list(parameters.toArray());
    }
    return statement;
  }

  //
  // Statements
  //

  private final AST parseStatement()
  {
    // Taken before the first word is consumed, so the statement's position is that of its first
    // word.
    int pos = pos();
    switch (kinds[t])
    {
    case SELECT:
      // The parameter slot differs by node shape: 6 for a SELECT or UNION, 3 for INSERT and
      // UPDATE, 2 for DELETE.
      return addParameters(parseQuery(), 6);
    case INSERT:
      return addParameters(parseInsert(pos), 3);
    case UPDATE:
      return addParameters(parseUpdate(pos), 3);
    case DELETE:
      t++;
      expect(FROM);
      AST table = parseTable(false);
      AST where = accept(WHERE) ? parseCondition() : null;
      // A DELETE is tag 64, with args for the table, the WHERE condition or null, and the
      // parameters.
      return addParameters(new AST(pos, 64, null, new AST[] { table, where, null }), 2);
    case CREATE:
      t++;
      if (accept(TABLE)) {
        return parseCreateTable(pos);
      }
      // Anything after CREATE other than TABLE is read as [UNIQUE] INDEX.
      return parseCreateIndex(pos);
    case DROP:
      t++;
      if (accept(TABLE)) {
        // The DROP forms share tags 80 and 81 with CREATE TABLE and CREATE INDEX but pass 0 where
        // the CREATE forms pass 1. DROP INDEX carries both the index name and the table name.
        return new AST(pos, 80, name(), null, 0);
      }
      expect(INDEX);
      Identifier index = name();
      expect(ON);
      return new AST(pos, 81, index, name(), 0);
    case ALTER:
      t++;
      expect(TABLE);
      return parseAlterTable(pos);
    case LOCK:
      t++;
      expect(TABLE);
      ExprSet tables = ExprSet.create();
      do {
        tables.add(parseTable(false));
      } while (accept(COMMA));
      // LOCK TABLE is tag 84, with one arg listing the tables.
      return new AST(pos, 84, null, new AST[] { AST.list(tables.toArray()) });
    default:
      // Any other start is reported as a missing SELECT.
      expected(SELECT);
      return null;
    }
  }

  /**
   * A SELECT, or SELECTs joined by UNION [ALL]: tag 78, args[0] the selects and args[6] the
   * parameters, laid out as a SELECT's. intValue is 1 when a UNION lacks ALL, and then duplicate
   * rows are dropped from the whole result.
   */
  private final AST parseQuery()
  {
    int pos = pos();
    AST select = parseSelect();
    if (kinds[t] != UNION) {
      return select;
    }
    // Reached only when at least one UNION follows the first SELECT.
    ExprSet selects = ExprSet.create();
    selects.add(select);
    int distinct = 0;
    while (accept(UNION))
    {
      // A single UNION without ALL anywhere in the chain makes the whole result distinct, even if
      // the other UNIONs say ALL.
      if (!accept(ALL)) {
        distinct = 1;
      }
      selects.add(parseSelect());
    }
    // Only args[0] is filled here; parseStatement later puts the parameters in args[6].
    AST union = new AST(pos, 78, null, new AST[] { AST.list(selects.toArray()), null, null, null,
                                                   null, null, null, null });
    union.intValue = distinct;
    return union;
  }

  /**
   * GROUP BY without aggregates makes the query DISTINCT, since the resolver then only sorts on
   * the grouping columns.
   */
  private final AST parseSelect()
  {
    int pos = pos();
    expect(SELECT);
    // The enclosing collection is saved and put back once this SELECT is read, so each SELECT's
    // calcs hold only the aggregates written in its own clauses.
    ExprSet outer = aggregates;
    aggregates = ExprSet.create();
    int distinct = accept(DISTINCT) ? 1 : 0;
    // ALL is the default, so it is only skipped.
    if (distinct == 0) {
      accept(ALL);
    }
    ExprSet items = null;
    // SELECT * leaves items null rather than listing columns.
    if (!accept(STAR))
    {
      items = ExprSet.create();
      do
      {
        int itemPos = pos();
        AST expr = parseExpression();
        Identifier alias = null;
        // An alias may follow with or without AS, so "SELECT a b" names a as b. Keywords are never
        // NAME tokens, so FROM is not taken as an alias.
        if (accept(AS) || kinds[t] == NAME) {
          alias = name();
        }
        items.add(AST.item(itemPos, alias, expr));
      }
      while (accept(COMMA));
    }
    expect(FROM);
    ExprSet tables = ExprSet.create();
    // t1 [INNER] JOIN t2 ON condition lists t2 as one more table and adds the condition to WHERE.
    AST joins = null;
    do
    {
      tables.add(parseTable(true));
      // Each JOIN adds one more table. ON conditions are joined with AND (tag 2) in the order
      // written and then placed before any WHERE: "a JOIN b ON c1 JOIN d ON c2 WHERE w" gives
      // AND(AND(c1, c2), w).
      while (kinds[t] == JOIN || kinds[t] == INNER)
      {
        accept(INNER);
        expect(JOIN);
        tables.add(parseTable(true));
        int onPos = pos();
        expect(ON);
        AST on = parseCondition();
        joins = joins == null ? on : AST.binary(onPos, 2, joins, on);
      }
    }
    while (accept(COMMA));
    AST where = accept(WHERE) ? parseCondition() : null;
    // With no WHERE, the joined ON conditions become the whole condition.
    if (joins != null) {
      where = where == null ? joins : AST.binary(pos, 2, joins, where);
    }
    AST groupBy = null;
    if (accept(GROUP))
    {
      expect(BY);
      ExprSet columns = ExprSet.create();
      do {
        // GROUP BY takes plain column references only; parseColumn rejects expressions and calls.
        columns.add(parseColumn());
      } while (accept(COMMA));
      groupBy = AST.list(columns.toArray());
    }
    AST having = accept(HAVING) ? parseCondition() : null;
    AST orderBy = null;
    if (accept(ORDER))
    {
      expect(BY);
      ExprSet keys = ExprSet.create();
      do
      {
        int keyPos = pos();
        AST expr = null;
        int ordinal = 0;
        // A bare integer literal is a select-list ordinal, so ORDER BY 2 sets ordinal 2 and leaves
        // expr null. Any other literal is read as an expression.
        AST literal = kinds[t] == LITERAL ? (AST) values[t] : null;
        if (literal != null && literal.tag == 41)
        {
          ordinal = literal.intValue;
          t++;
        }
        else {
          expr = parseExpression();
        }
        // DESC sets descending; ASC or no word means ascending.
        boolean descending = accept(DESC);
        if (!descending) {
          accept(ASC);
        }
        keys.add(AST.orderItem(keyPos, expr, ordinal, descending));
      }
      while (accept(COMMA));
      orderBy = AST.list(keys.toArray());
    }
    // Holds every aggregate read since this SELECT began: in items, WHERE, HAVING and ORDER BY.
    AST calcs = aggregates.size == 0 ? null : AST.list(aggregates.toArray());
    aggregates = outer;
    // For example, "SELECT a FROM t GROUP BY a" becomes a DISTINCT select.
    if (groupBy != null && calcs == null) {
      distinct = 1;
    }
    return AST.select(pos, distinct, items, AST.list(tables.toArray()), where, groupBy, having,
                      orderBy, null, calcs);
  }

  private final AST parseInsert(int pos)
  {
    // Skips INSERT, which parseStatement has only looked at.
    t++;
    expect(INTO);
    AST table = parseTable(false);
    AST columns = null;
    if (accept(OPEN))
    {
      ExprSet list = ExprSet.create();
      do {
        list.add(parseColumn());
      } while (accept(COMMA));
      expect(CLOSE);
      columns = AST.list(list.toArray());
    }
    AST values;
    // The source may be a single SELECT; UNION is read only by parseQuery, which is not called
    // here.
    if (kinds[t] == SELECT) {
      values = parseSelect();
    } else
    {
      expect(VALUES);
      expect(OPEN);
      ExprSet list = ExprSet.create();
      do {
        // DEFAULT leaves the slot empty, and the resolver fills in the column default.
        list.add(accept(DEFAULT) ? null : parseExpression());
      } while (accept(COMMA));
      expect(CLOSE);
      values = AST.list(list.toArray());
    }
    // An INSERT is tag 62, with the table, the column list or null, the values, and a slot for the
    // parameters.
    return new AST(pos, 62, null, new AST[] { table, columns, values, null });
  }

  private final AST parseUpdate(int pos)
  {
    t++;
    AST table = parseTable(false);
    expect(SET);
    ExprSet list = ExprSet.create();
    do
    {
      AST column = parseColumn();
      int assignPos = pos();
      // Kind 5 is the "=" symbol.
      expect(5);
      AST value = accept(DEFAULT) ? null : parseExpression();
      // An assignment is tag 77, with the value (null for DEFAULT) first and the column second.
      list.add(new AST(assignPos, 77, null, new AST[] { value, column }));
    }
    while (accept(COMMA));
    AST where = accept(WHERE) ? parseCondition() : null;
    return new AST(pos, 63, null, new AST[] { table, AST.list(list.toArray()), where, null });
  }

  private final AST parseCreateTable(int pos)
  {
    Identifier table = name();
    ExprSet columns = ExprSet.create();
    Vector indexes = new Vector();
    expect(OPEN);
    do
    {
      Identifier constraint = accept(CONSTRAINT) ? name() : null;
      // A column definition starts with a name, so CONSTRAINT, PRIMARY or UNIQUE can only begin a
      // table constraint. CONSTRAINT n must be followed by PRIMARY KEY or UNIQUE.
      if (constraint != null || kinds[t] == PRIMARY || kinds[t] == UNIQUE)
      {
        boolean primary = accept(PRIMARY);
        if (primary) {
          expect(KEY);
        } else {
          expect(UNIQUE);
        }
        KeySpec keys = parseKeys();
        // A PRIMARY KEY descriptor is built with primary true, a UNIQUE one with the third
        // argument true; the same KeySpec fills both key arguments.
        indexes.addElement(TableManager.createSortDescriptor(constraint, primary, !primary, false, keys, keys));
      }
      else {
        columns.add(parseColumnDefinition(indexes));
      }
    }
    while (accept(COMMA));
    expect(CLOSE);
    AST definitions = AST.list(columns.toArray());
    // CREATE TABLE is tag 80 with the table name, args holding the column definitions and a tag 82
    // leaf that carries the index descriptors.
    return new AST(pos, 80, table, null, 1, 0, new AST[] { definitions, AST.leaf(pos, 82, indexes, 0) });
  }

  /**
   * A column-level PRIMARY KEY or UNIQUE adds a one-column index to indexes.
   */
  private final AST parseColumnDefinition(Vector indexes)
  {
    int pos = pos();
    Identifier name = name();
    // The column node is tag 65 and holds the column name as its value.
    AST column = parseType(pos, 65, name);
    // The options may come in any order and may repeat; the last DEFAULT, and the last NULL or NOT
    // NULL, decides.
    while (true)
    {
      if (accept(DEFAULT)) {
        column.args = new AST[] { parseDefault() };
      } else if (accept(NOT))
      {
        expect(NULL);
        column.required = true;
      }
      else if (accept(NULL)) {
        column.required = false;
      } else if (kinds[t] == PRIMARY || kinds[t] == UNIQUE)
      {
        boolean primary = accept(PRIMARY);
        if (primary) {
          expect(KEY);
        } else {
          // Skips the UNIQUE word that the test above saw.
          t++;
        }
        // A one-column ascending key, since a new boolean array is all false.
        KeySpec keys = new KeySpec(new String[] { name.toString() }, new boolean[1]);
        indexes.addElement(TableManager.createSortDescriptor(null, primary, !primary, false, keys, keys));
      }
      else {
        return column;
      }
    }
  }

  /**
   * A literal; a minus sign before a number is taken into it.
   */
  private final AST parseDefault()
  {
    int pos = pos();
    // Folded into the literal so that DEFAULT -5 stores a tag 41 node with intValue -5 rather than
    // a negation node. 2147483648 is a Long, so -2147483648 stays a Long.
    boolean negative = accept(MINUS);
    AST value = parsePrimary();
    if (negative)
    {
      switch (value.tag)
      {
      case 41:
        value.intValue = -value.intValue;
        break;
      case 42:
        value.value = new Long(-((Long) value.value).longValue());
        break;
      case 44:
        value.value = new Double(-((Double) value.value).doubleValue());
        break;
      case 47:
        value.value = ((BigDecimal) value.value).negate();
        break;
      // A minus before anything but a number clears the value, so the check below reports a
      // literal as expected.
      default:
        value = null;
      }
    }
    // Only literal tags 38-55, from NULL to binary, are allowed as defaults; column references,
    // calls and parameters fall outside that range.
    if (value == null || value.tag < 38 || value.tag > 55) {
      QueryError.expected(pos, "literal", tokenText(t - 1));
    }
    return value;
  }

  private final AST parseCreateIndex(int pos)
  {
    boolean unique = accept(UNIQUE);
    if (!accept(INDEX)) {
      // After CREATE UNIQUE only INDEX is possible; after a bare CREATE, TABLE is named as the
      // expected word.
      expected(unique ? INDEX : TABLE);
    }
    Identifier index = name();
    expect(ON);
    Identifier table = name();
    KeySpec keys = parseKeys();
    // CREATE INDEX is tag 81, with the table name, a descriptor carrying the index name and the
    // unique flag, and 1.
    return new AST(pos, 81, table, TableManager.createSortDescriptor(index, false, unique, false, keys, keys), 1);
  }

  private final KeySpec parseKeys()
  {
    expect(OPEN);
    Vector names = new Vector();
    Vector order = new Vector();
    do
    {
      names.addElement(name().toString());
      boolean descending = accept(DESC);
      if (!descending) {
        accept(ASC);
      }
      // names and order grow in step, so entry i of descending belongs to key i.
      order.addElement(Boolean.valueOf(descending));
    }
    while (accept(COMMA));
    expect(CLOSE);
    String[] keys = new String[names.size()];
    boolean[] descending = new boolean[keys.length];
    names.copyInto(keys);
    for (int i = 0; i < keys.length; i++) {
      descending[i] = ((Boolean) order.elementAt(i)).booleanValue();
    }
    return new KeySpec(keys, descending);
  }

  /**
   * args: 0 columns to add, 1 column names to drop, 2 columns whose default is dropped, 3 new
   * defaults, 4 indexes to add (none), 5 indexes to drop.
   */
  private final AST parseAlterTable(int pos)
  {
    // The actions are comma-separated and can come in any order.
    Identifier table = name();
    ExprSet adds = ExprSet.create();
    ExprSet defaults = ExprSet.create();
    Vector drops = new Vector();
    Vector defaultDrops = new Vector();
    Vector indexDrops = new Vector();
    Vector unused = new Vector();
    do
    {
      if (accept(ADD))
      {
        accept(COLUMN);
        // A column-level PRIMARY KEY or UNIQUE inside ADD puts its descriptor into unused, which
        // becomes args[4].
        adds.add(parseColumnDefinition(unused));
      }
      else if (accept(DROP))
      {
        // DROP INDEX and DROP CONSTRAINT both give a descriptor that holds only the name; both go
        // to args[5].
        if (accept(INDEX) || accept(CONSTRAINT)) {
          indexDrops.addElement(TableManager.createSortDescriptor(name(), false, false, false, null, null));
        } else
        {
          accept(COLUMN);
          drops.addElement(name().toString());
        }
      }
      else
      {
        // Any action that is not ADD or DROP must start with ALTER.
        expect(ALTER);
        accept(COLUMN);
        int columnPos = pos();
        Identifier column = name();
        if (accept(DROP))
        {
          expect(DEFAULT);
          defaultDrops.addElement(column.toString());
        }
        else
        {
          expect(SET);
          expect(DEFAULT);
          // A new default is a tag 82 node holding the column name, with the literal as its one
          // arg.
          defaults.add(new AST(columnPos, 82, column, new AST[] { parseDefault() }));
        }
      }
    }
    while (accept(COMMA));
    // Empty column and default lists become null, while the four Vector slots are always present,
    // even when empty.
    AST added = adds.size == 0 ? null : AST.list(adds.toArray());
    AST changed = defaults.size == 0 ? null : AST.list(defaults.toArray());
    return new AST(pos, 83, table, null, 0, 0, new AST[] { added, AST.leaf(pos, 82, drops, 0),
      AST.leaf(pos, 82, defaultDrops, 0), changed, AST.leaf(pos, 82, unused, 0), AST.leaf(pos, 82, indexDrops, 0) });
  }

  /**
   * The type keywords and identifiers ExprType.typeCodeOf knows, with an optional (precision
   * [, scale]); OBJECT takes its class name as a string in parentheses.
   */
  private final AST parseType(int pos, int tag, Object value)
  {
    int kind = kinds[t];
    int type;
    if (kind == NAME) {
      // A name is looked up as an identifier type name (kind 1), for example BOOLEAN or STRING.
      type = ExprType.typeCodeOf(1, (Identifier) values[t]);
    } else {
      // Keywords 36-49 (CHAR through TIMESTAMP) and 110-112 (BIT, REAL, BINARY) are type words;
      // every other token gives code 0 and error 33.
      type = (kind >= 36 && kind <= 49) || (kind >= 110 && kind <= 112) ? ExprType.typeCodeOf(kind, null) : 0;
    }
    if (type == 0) {
      error(33);
    }
    t++;
    // Accepts the two-word forms CHARACTER VARYING and DOUBLE PRECISION.
    if (kind == CHARACTER) {
      accept(VARYING);
    } else if (kind == DOUBLE) {
      accept(PRECISION);
    }
    AST node = new AST(pos, tag, value, null, -1, -1, null);
    node.typeCode = type;
    if (accept(OPEN))
    {
      AST size = kinds[t] == LITERAL ? (AST) values[t] : null;
      // For type code 17, a string literal in the parentheses is kept in ref instead of a size.
      if (type == 17 && size != null && size.tag == 53) {
        node.ref = size.value;
      } else
      {
        if (size == null || size.tag != 41) {
          expected(LITERAL);
        }
        node.intValue = size.intValue;
        // Looks past the precision literal for a comma. DECIMAL(10, 2) sets intValue 10 and
        // auxValue 2, and t += 2 skips the precision and the comma.
        if (kinds[t + 1] == COMMA)
        {
          t += 2;
          size = kinds[t] == LITERAL ? (AST) values[t] : null;
          if (size == null || size.tag != 41) {
            expected(LITERAL);
          }
          node.auxValue = size.intValue;
        }
      }
      // Steps over the last literal read (the size, the scale or the string) before the closing
      // parenthesis.
      t++;
      expect(CLOSE);
    }
    // A negative auxValue gives scale 0.
    node.scale = node.auxValue < 0 ? 0 : node.auxValue;
    return node;
  }

  //
  // Names
  //

  /**
   * [[catalog.]schema.]table [[AS] alias]
   */
  private final AST parseTable(boolean alias)
  {
    int pos = pos();
    if (kinds[t] != NAME) {
      error(14);
    }
    Object[] parts = new Object[4];
    parts[0] = name();
    // The parts are stored in reverse, so parts[0] is always the table. For "c.s.t", parts ends as
    // {t, s, c, alias}. A fourth dotted name is not read.
    for (int i = 1; i < 3 && accept(DOT); i++)
    {
      System.arraycopy(parts, 0, parts, 1, i);
      parts[0] = name();
    }
    // Only FROM tables may have aliases; INSERT, UPDATE, DELETE and LOCK pass false.
    if (alias && (accept(AS) || kinds[t] == NAME)) {
      parts[3] = name();
    }
    return new AST(pos, 69, parts, null, 0);
  }

  private final AST parseColumn()
  {
    // A name followed by '(' is a function call, which is not a plain column, so it is error 13.
    if (kinds[t] != NAME || kinds[t + 1] == OPEN) {
      error(13);
    }
    return parseColumnRef(pos());
  }

  /**
   * [[[catalog.]schema.]table.]column, where column may be * after a table.
   */
  private final AST parseColumnRef(int pos)
  {
    Object[] parts = new Object[4];
    parts[0] = name();
    // Reversed like table names, with up to four parts: parts[0] is the column and parts[1] the
    // table. "s.t.c" gives {c, t, s, null}, and "t.*" gives {STAR, t, null, null}.
    for (int i = 1; i < 4 && accept(DOT); i++)
    {
      System.arraycopy(parts, 0, parts, 1, i);
      if (accept(STAR))
      {
        parts[0] = Identifier.STAR;
        // A * ends the reference, so nothing can be qualified after it.
        break;
      }
      if (kinds[t] != NAME) {
        error(13);
      }
      parts[0] = name();
    }
    return new AST(pos, 68, parts, null, 0, -1, null);
  }

  //
  // Expressions
  //

  private final AST parseCondition()
  {
    return parseExpression();
  }

  private final AST parseExpression()
  {
    AST left = parseAnd();
    // Loosest level. OR is tag 1 and folds to the left: "a OR b OR c" becomes OR(OR(a, b), c).
    while (kinds[t] == OR)
    {
      int pos = pos();
      t++;
      left = AST.binary(pos, 1, left, parseAnd());
    }
    return left;
  }

  private final AST parseAnd()
  {
    AST left = parseNot();
    while (kinds[t] == AND)
    {
      int pos = pos();
      t++;
      left = AST.binary(pos, 2, left, parseNot());
    }
    return left;
  }

  private final AST parseNot()
  {
    if (kinds[t] == NOT)
    {
      int pos = pos();
      t++;
      // NOT takes a whole predicate, so "NOT a = b" is NOT(a = b), and NOT NOT x nests.
      return AST.unary(pos, 20, parseNot());
    }
    AST operand = parsePredicate();
    // IS tests: 30 TRUE, 31 FALSE, 32 NULL, 33 UNKNOWN, and 34-37 the same with NOT
    while (kinds[t] == IS)
    {
      int pos = pos();
      t++;
      int tag = accept(NOT) ? 34 : 30;
      switch (kinds[t])
      {
      case TRUE:
        break;
      case FALSE:
        tag += 1;
        break;
      case NULL:
        tag += 2;
        break;
      case UNKNOWN:
        tag += 3;
        break;
      default:
        expected(NULL);
      }
      t++;
      operand = AST.unary(pos, tag, operand);
    }
    return operand;
  }

  private final AST parsePredicate()
  {
    AST left = parseAdditive();
    int kind = kinds[t];
    int pos = pos();
    // Comparison kinds 2-7 become tags 3-8 (kind 4 "<=" becomes tag 5). Only one comparison is
    // read; a second "=" is left to the caller.
    if (kind >= 2 && kind <= 7)
    {
      t++;
      return AST.binary(pos, kind + 1, left, parseAdditive());
    }
    // Looks one token ahead, so NOT is consumed here only before BETWEEN or LIKE. "a NOT LIKE p"
    // becomes NOT(LIKE(a, p)).
    boolean negated = kind == NOT && (kinds[t + 1] == BETWEEN || kinds[t + 1] == LIKE);
    if (negated) {
      t++;
    }
    AST predicate;
    if (accept(BETWEEN))
    {
      AST low = parseAdditive();
      expect(AND);
      // The bounds are additive expressions, so the AND inside BETWEEN is used up here. In "a
      // BETWEEN 1 AND 5 AND b", the second AND joins b at the AND level.
      predicate = AST.range(pos, left, low, parseAdditive());
    }
    else if (accept(LIKE))
    {
      AST pattern = parseAdditive();
      AST escape = accept(ESCAPE) ? parseAdditive() : null;
      // LIKE is tag 76, with args for the value, the pattern, and the escape or null.
      predicate = new AST(pos, 76, null, new AST[] { left, pattern, escape });
    }
    else {
      return left;
    }
    return negated ? AST.unary(pos, 20, predicate) : predicate;
  }

  private final AST parseAdditive()
  {
    AST left = parseTerm();
    while (true)
    {
      int kind = kinds[t];
      // Plus is keyword 8 and becomes tag 9, minus becomes 10, and || becomes 13. All fold to the
      // left, so "a - b - c" is (a - b) - c.
      int tag = kind == 8 ? 9 : kind == MINUS ? 10 : kind == CONCAT ? 13 : 0;
      if (tag == 0) {
        return left;
      }
      int pos = pos();
      t++;
      left = AST.binary(pos, tag, left, parseTerm());
    }
  }

  private final AST parseTerm()
  {
    AST left = parseFactor();
    while (kinds[t] == STAR || kinds[t] == 11)
    {
      int pos = pos();
      // Keyword 11 is "/", which becomes tag 12; "*" becomes tag 11.
      int tag = kinds[t++] == STAR ? 11 : 12;
      left = AST.binary(pos, tag, left, parseFactor());
    }
    return left;
  }

  private final AST parseFactor()
  {
    int pos = pos();
    // Signs recurse, so "- -x" becomes two nested tag 19 nodes.
    if (accept(8)) {
      return AST.unary(pos, 18, parseFactor());
    }
    if (accept(MINUS)) {
      return AST.unary(pos, 19, parseFactor());
    }
    return parsePrimary();
  }

  private final AST parseArgument()
  {
    expect(OPEN);
    AST argument = parseExpression();
    expect(CLOSE);
    return argument;
  }

  private final AST parsePrimary()
  {
    int pos = pos();
    int kind = kinds[t];
    switch (kind)
    {
    case LITERAL:
      // The node made by the lexer is returned as is, so changing it (as parseDefault does)
      // changes the token's value too.
      return (AST) values[t++];
    case NAME:
      if (kinds[t + 1] != OPEN) {
        return parseColumnRef(pos);
      }
      Identifier function = name();
      t++;
      AST[] arguments = null;
      if (!accept(CLOSE))
      {
        ExprSet list = ExprSet.create();
        do {
          list.add(parseExpression());
        } while (accept(COMMA));
        expect(CLOSE);
        arguments = list.toArray();
      }
      // A call is tag 73; its value is an array holding the function name, and args is null when
      // the parentheses are empty.
      return new AST(pos, 73, new Object[] { function }, arguments);
    case OPEN:
      return parseArgument();
    case QUESTION:
    case COLON:
      t++;
      // ? gives a parameter with a null value, :name one holding the name. Each is added to the
      // statement's list in text order.
      AST parameter = AST.leaf(pos, 74, kind == COLON ? name() : null, 0);
      parameters.add(parameter);
      return parameter;
    case NULL:
      t++;
      // NULL is tag 38 and carries the word's text as its value.
      return AST.leaf(pos, 38, Keywords.nameOf(NULL), 0);
    case TRUE:
    case FALSE:
      t++;
      return AST.leaf(pos, 48, null, kind == TRUE ? 1 : 0);
    case DATE:
    case TIME:
    case TIMESTAMP:
      t++;
      AST literal = kinds[t] == LITERAL ? (AST) values[t] : null;
      if (literal == null || literal.tag != 53) {
        expected(LITERAL);
      }
      t++;
      // DATE, TIME and TIMESTAMP map to tags 50, 51 and 52 and hold the string unparsed; they must
      // be followed by a string literal.
      return AST.leaf(pos, 50 + kind - DATE, literal.value, 0);
    case CURRENT_DATE:
    // CURRENT_DATE + 1 is CURRENT_TIME (72). The three give the same tags 50-52 as typed literals,
    // but with a null value.
    case CURRENT_DATE + 1:
    case CURRENT_TIMESTAMP:
      t++;
      return AST.leaf(pos, 50 + kind - CURRENT_DATE, null, 0);
    case UPPER:
    case LOWER:
    case CHAR_LENGTH:
    case CHARACTER_LENGTH:
      t++;
      // CHARACTER_LENGTH shares CHAR_LENGTH's tag 23.
      return AST.unary(pos, kind == UPPER ? 22 : kind == LOWER ? 21 : 23, parseArgument());
    case EXTRACT:
      t++;
      expect(OPEN);
      int part = kinds[t];
      // Only the date-part keywords YEAR through SECOND (114-119) are allowed; EXTRACT(MONTH FROM
      // d) gives tag 25.
      if (part < YEAR || part > SECOND) {
        error(22);
      }
      t++;
      expect(FROM);
      AST from = parseExpression();
      expect(CLOSE);
      return AST.unary(pos, 24 + part - YEAR, from);
    case SUBSTRING:
      t++;
      expect(OPEN);
      AST string = parseExpression();
      // The first separator fixes the form: FROM ... FOR, or commas. The length is optional, and
      // it is null in the tag 71 node when omitted.
      boolean standard = accept(FROM);
      if (!standard) {
        expect(COMMA);
      }
      AST start = parseExpression();
      AST length = accept(standard ? FOR : COMMA) ? parseExpression() : null;
      expect(CLOSE);
      return new AST(pos, 71, null, new AST[] { string, start, length });
    case POSITION:
      t++;
      expect(OPEN);
      AST searched = parseExpression();
      // Both POSITION(x IN y) and POSITION(x, y) give tag 14.
      if (!accept(IN)) {
        expect(COMMA);
      }
      AST in = parseExpression();
      expect(CLOSE);
      return AST.binary(pos, 14, searched, in);
    case TRIM:
    case LTRIM:
    case RTRIM:
    // Keyword 12 is CONCAT, read here as the two-argument function CONCAT(a, b).
    case 12:
      t++;
      return parseTwoArguments(pos, kind);
    case CAST:
      t++;
      expect(OPEN);
      AST operand = parseExpression();
      expect(AS);
      AST type = parseType(pos(), 70, null);
      expect(CLOSE);
      // Only the type code and scale go into the cast; the type node itself is dropped.
      return AST.cast(pos, type.typeCode, type.scale, operand);
    case CASE:
      t++;
      return parseCase(pos);
    default:
      // YEAR(x) through SECOND(x) give the same tags as the matching EXTRACT.
      if (kind >= YEAR && kind <= SECOND)
      {
        t++;
        return AST.unary(pos, 24 + kind - YEAR, parseArgument());
      }
      if (kind >= AVG && kind <= COUNT)
      {
        t++;
        expect(OPEN);
        AST argument = null;
        int distinct = 0;
        // COUNT(*) leaves argument null. The other aggregates take [DISTINCT | ALL] and one
        // expression.
        if (kind != COUNT || !accept(STAR))
        {
          distinct = accept(DISTINCT) ? 1 : 0;
          if (distinct == 0) {
            accept(ALL);
          }
          argument = parseExpression();
        }
        expect(CLOSE);
        // AVG through COUNT become tags 56-60; distinct is passed as 1 or 0.
        AST aggregate = new AST(pos, 56 + kind - AVG, null, null, distinct, 0, new AST[] { argument });
        if (aggregates != null) {
          aggregates.add(aggregate);
        }
        return aggregate;
      }
      error(12);
      return null;
    }
  }

  /**
   * CASE [operand] WHEN value THEN result ... [ELSE result] END. args: the operand (null when the
   * WHENs are conditions), each WHEN followed by its THEN, and last the ELSE result (or null).
   */
  private final AST parseCase(int pos)
  {
    ExprSet args = ExprSet.create();
    // With no operand before the first WHEN, the slot stays null and each WHEN is a condition.
    args.add(kinds[t] == WHEN ? null : parseExpression());
    do
    {
      expect(WHEN);
      args.add(parseExpression());
      expect(THEN);
      args.add(parseExpression());
    }
    while (kinds[t] == WHEN);
    args.add(accept(ELSE) ? parseExpression() : null);
    expect(END_CASE);
    // "CASE x WHEN 1 THEN 'a' ELSE 'b' END" gives args [x, 1, 'a', 'b']. Without ELSE, the last
    // entry is null.
    return new AST(pos, 79, null, args.toArray());
  }

  /**
   * CONCAT(a, b), LTRIM and RTRIM (character, string), and TRIM([BOTH | LEADING | TRAILING]
   * [character] FROM string), TRIM(string) or TRIM(character, string). Trims take a blank when no
   * character is given.
   */
  private final AST parseTwoArguments(int pos, int kind)
  {
    expect(OPEN);
    // CONCAT becomes tag 13, and TRIM, LTRIM and RTRIM become 15, 16 and 17.
    int tag = kind == 12 ? 13 : kind - 14 + 15;
    AST first = null;
    if (kind == TRIM && (kinds[t] == BOTH || kinds[t] == LEADING || kinds[t] == TRAILING)) {
      // BOTH, LEADING and TRAILING give tags 15, 16 and 17, so LEADING shares LTRIM's tag and
      // TRAILING RTRIM's.
      tag = 15 + kinds[t++] - BOTH;
    } else {
      first = parseExpression();
    }
    AST second;
    if (kind == TRIM && accept(FROM)) {
      second = parseExpression();
    } else if (first == null)
    {
      // After BOTH, LEADING or TRAILING the character is optional, but FROM is required:
      // TRIM(LEADING FROM s) leaves first null.
      first = kinds[t] == FROM ? null : parseExpression();
      expect(FROM);
      second = parseExpression();
    }
    else if (kind == 12 || accept(COMMA))
    {
      // CONCAT must have its comma; trims accept (character, string).
      if (kind == 12) {
        expect(COMMA);
      }
      second = parseExpression();
    }
    else
    {
      // A lone argument is the string to trim, not the character.
      second = first;
      first = null;
    }
    expect(CLOSE);
    if (first == null) {
      // Every trim without a character trims a blank, as a tag 53 string literal.
      first = AST.leaf(pos, 53, " ", 0);
    }
    return AST.binary(pos, tag, first, second);
  }
}
