package com.borland.datastore;

/**
 * Wildcard patterns. new PatternMatch() reads the stream name patterns of copyStreams: '*' any
 * characters, '?' one character, '\' makes the next wildcard or '\' literal. SQL LIKE uses
 * new PatternMatch('%', '_', escape), where escape 0 means no escape character.
 */
public class PatternMatch {
  private final char many;
  private final char one;
  private final char escape;
  private String pattern;

  public PatternMatch() {
    this('*', '?', '\\');
  }

  public PatternMatch(char many, char one, char escape) {
    this.many = many;
    this.one = one;
    this.escape = escape;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  private boolean isEscape(int i) {
    return escape != 0 && pattern.charAt(i) == escape;
  }

  /**
   * Returns the character offset of the first escape that is not followed by a wildcard or by
   * the escape character itself, or -1 when the pattern is valid.
   */
  public int validate() {
    for (int i = 0; i < pattern.length(); i++) {
      if (isEscape(i)) {
        char next = ++i < pattern.length() ? pattern.charAt(i) : 0;
        if (next != many && next != one && next != escape || i == pattern.length())
          return i - 1;
      }
    }
    return -1;
  }

  /** Whether the whole of value matches the pattern. */
  public boolean match(String value) {
    int p = 0, v = 0, starP = -1, starV = 0;
    while (v < value.length()) {
      boolean literal = p < pattern.length() && isEscape(p) && p + 1 < pattern.length();
      char c = p < pattern.length() ? pattern.charAt(literal ? p + 1 : p) : 0;
      if (p < pattern.length() && !literal && c == many) {
        starP = ++p;
        starV = v;
      }
      else if (p < pattern.length() && (!literal && c == one || c == value.charAt(v))) {
        p += literal ? 2 : 1;
        v++;
      }
      else if (starP >= 0) {
        p = starP;
        v = ++starV;
      }
      else
        return false;
    }
    while (p < pattern.length() && !isEscape(p) && pattern.charAt(p) == many)
      p++;
    return p == pattern.length();
  }

  /**
   * Puts the range of values that can match into lowHigh: the literal prefix before the first
   * wildcard, and that prefix followed by '\uFFFF'; lowHigh[0] stays null without a prefix.
   * Returns true when the range alone decides the match (a plain string, or a prefix followed
   * only by the any-characters wildcard).
   */
  public boolean getSimplePattern(String[] lowHigh) {
    StringBuffer prefix = new StringBuffer();
    int i = 0;
    for (; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      if (isEscape(i) && i + 1 < pattern.length())
        c = pattern.charAt(++i);
      else if (c == many || c == one)
        break;
      prefix.append(c);
    }
    if (prefix.length() > 0) {
      lowHigh[0] = prefix.toString();
      lowHigh[1] = i < pattern.length() ? prefix + "\uFFFF" : lowHigh[0];
    }
    return i == pattern.length()
        || i == pattern.length() - 1 && pattern.charAt(i) == many && prefix.length() > 0;
  }
}
