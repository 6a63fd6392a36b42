/*
 * Checks that QueryParser turns SQL text into trees and that generateSql writes them back as
 * canonical upper-case SQL. Queries are compared as regenerated text. Other statements are
 * compared through shape, a compact rendering of the tree's tags, values and arguments. Every test
 * builds its own parser through parser(), which fixes a dialect so the results are repeatable.
 */
package com.borland.datastore.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class QueryParserTest {
    /**
     * The dialect accepts a name only when its first character is a letter, so an empty name would
     * fail at charAt(0).
     */
    private static QueryParser parser() {
        QueryParser parser = new QueryParser();
        parser.setDialect(new SqlDialect() {
            public int getIdentifierStyle() {
                return 3;
            }

            public int getQuotedIdentifierStyle() {
                return 1;
            }

            public boolean isValidIdentifier(String name) {
                return Character.isLetter(name.charAt(0));
            }
        }, null);
        return parser;
    }

    /** Tag, value and arguments of a tree, as tag'value'#intValue(arguments). */
    private static String shape(AST ast) {
        if (ast == null) {
            return "-";
        }
        StringBuilder text = new StringBuilder().append(ast.tag);
        // Array parts are joined with dots and null parts add nothing, so a value {null, "T"}
        // renders as ".T".
        if (ast.value instanceof Object[]) {
            for (Object part : (Object[]) ast.value) {
                text.append(part == null ? "" : "." + part);
            }
        } else if (ast.value != null && !(ast.value instanceof java.util.Vector)) {
            text.append('\'').append(ast.value).append('\'');
        }
        if (ast.intValue != 0) {
            text.append('#').append(ast.intValue);
        }
        if (ast.args != null) {
            text.append('(');
            for (int i = 0; i < ast.args.length; i++) {
                // Absent arguments render as "-" through the null case at the top, so "64(69.T
                // 3(68.A 41#1) -)" shows a DELETE whose last argument is missing.
                text.append(i == 0 ? "" : " ").append(shape(ast.args[i]));
            }
            text.append(')');
        }
        return text.toString();
    }

    @Test
    public void everyKindOfStatementParsesAndQueriesComeBackAsSql() {
        QueryParser parser = parser();
        String[][] queries = {
            { "select a, b as x, t.c from t where a = 1 and (b > 2 or c < 3) order by 1 desc, x",
              "SELECT A,B AS X,T.C FROM T WHERE A=1 AND (B>2 OR C<3) ORDER BY 1 DESC,X" },
            { "SELECT COUNT(*), SUM(a), AVG(DISTINCT b) FROM t1, t2 t WHERE t1.id = t.id GROUP BY t1.k HAVING COUNT(*) > 1",
              "SELECT COUNT(*),SUM(A),AVG(DISTINCT B) FROM T1,T2 T WHERE T1.ID=T.ID GROUP BY T1.K HAVING COUNT(*)>1" },
            { "SELECT * FROM t WHERE s LIKE 'A%' ESCAPE '!' AND d BETWEEN DATE '2003-01-01' AND CURRENT_DATE AND s IS NOT NULL",
              "SELECT * FROM T WHERE S LIKE'A%'ESCAPE'!'AND D BETWEEN DATE '2003-01-01'AND CURRENT_DATE AND S IS NOT NULL" },
            { "SELECT UPPER(s) || 'x', -a * (b + c), SUBSTRING(s FROM 2 FOR 3), POSITION('a' IN s), TRIM(LEADING 'x' FROM s), EXTRACT(YEAR FROM d) FROM t",
              "SELECT CONCAT(UPPER(S),'x'),-A*(B+C),SUBSTRING(S,2,3),POSITION('a',S),LTRIM('x',S),YEAR(D) FROM T" },
            { "SELECT 'it''s', 1.5, 12345678901, ?, :p FROM \"Mixed\"",
              "SELECT 'it''s',1.5,12345678901,?,:P FROM\"Mixed\"" },
            { "SELECT a FROM t UNION ALL SELECT b FROM u UNION ALL SELECT c FROM v",
              "SELECT A FROM T UNION ALL SELECT B FROM U UNION ALL SELECT C FROM V" },
        };
        for (String[] query : queries) {
            String sql = parser.generateSql(parser.parse(query[0]));
            assertEquals(query[1], sql);
            // Parsing the regenerated text must give the same text again, so the canonical form is
            // a fixed point of parse and generateSql.
            assertEquals(sql, parser.generateSql(parser.parse(sql)));
        }
        String[][] statements = {
            { "INSERT INTO t (a, b) VALUES (1, ?)", "62(69.T 72(68.A 68.B) 72(41#1 74) 72(74))" },
            { "INSERT INTO t SELECT * FROM u", "62(69.T - 61(72(69.U) - - - - - - -) -)" },
            { "UPDATE t SET a = a + 1, b = DEFAULT WHERE c = ?", "63(69.T 72(77(9(68.A 41#1) 68.A) 77(- 68.B)) 6(68.C 74) 72(74))" },
            { "DELETE FROM t WHERE a <> 1", "64(69.T 3(68.A 41#1) -)" },
            { "CREATE TABLE t (id INT NOT NULL PRIMARY KEY, name VARCHAR(20) DEFAULT 'x', UNIQUE (name))",
              "80'T'#1(72(65'ID'#-1 65'NAME'#20(53'x')) 82)" },
            { "CREATE UNIQUE INDEX ix ON t (a DESC, b)", "81'T'#1" },
            { "DROP INDEX ix ON t", "81'IX'" },
            { "DROP TABLE t", "80'T'" },
            { "ALTER TABLE t ADD c INT, DROP COLUMN b, ALTER a SET DEFAULT 5, ALTER d DROP DEFAULT",
              "83'T'(72(65'C'#-1) 82 82 72(82'A'(41#5)) 82 82)" },
            { "LOCK TABLE a, b", "84(72(69.A 69.B))" },
        };
        for (String[] statement : statements) {
            assertEquals(statement[1], shape(parser.parse(statement[0])));
        }
    }

    @Test
    public void aSyntaxErrorReportsItsLineAndColumn() {
        try {
            parser().parse("SELECT a,\n  b FORM t");
            // fail() throws an AssertionError, which is not an Exception, so a parse that wrongly
            // succeeds is not swallowed by the catch below.
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof QueryError);
            assertEquals("FROM expected, but t found", e.getMessage());
            assertEquals(2, ((QueryError) e).getLineNumber());
            // Columns count from 1 and include the leading spaces, so the t after FORM is at
            // column 10; FORM is taken as an alias of b.
            assertEquals(10, ((QueryError) e).getColumnNumber());
        }
    }

    @Test
    public void regeneratedSqlKeepsRightGroupingAndQuotesAliases() {
        QueryParser parser = parser();
        // A right operand keeps its parentheses only where they change the left-to-right grouping,
        // so a - b - c needs none.
        assertEquals("SELECT A-(B-C),A-B-C,A/(B*C) FROM T", parser.generateSql(parser.parse("SELECT a - (b - c), a - b - c, a / (b * c) FROM t")));
        // A quoted alias keeps its case and space and is written back quoted, while unquoted names
        // are upper-cased.
        assertEquals("SELECT A AS \"x y\" FROM T", parser.generateSql(parser.parse("SELECT a AS \"x y\" FROM t")));
    }
}
