package com.borland.datastore.sql;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.PatternMatch;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Runs SQL on one connection of a store: parse reads and resolves the statement of a State,
 * execute runs it and leaves a result cursor or an update count in the State. Callers use one
 * engine from one thread at a time. Unquoted identifiers are upper-cased, quoted ones keep their
 * case.
 */
public class QueryEngine
  implements SqlDialect
{
  private DataStoreConnection connection;
  private QueryParser parser;
  private QueryResolver resolver;
  private SqlContext context;

  public int getIdentifierStyle()
  {
    return 3;
  }

  public int getQuotedIdentifierStyle()
  {
    return 1;
  }

  public boolean isValidIdentifier(String name)
  {
    if (name.length() == 0 || !Character.isLetter(name.charAt(0))) {
      return false;
    }
    for (int i = 1; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_' && c != '$') {
        return false;
      }
    }
    return true;
  }

  /**
   * Parses state.sql and resolves it against the tables of the store; the tree is also left in
   * state.ast.
   */
  public AST parse(State state)
    throws DataSetException
  {
    synchronized (getMonitor())
    {
      if (state.model == null) {
        state.init(connection);
      }
      AST ast = parser.parse(state.sql);
      AST[] selects = ast.tag == 78 ? ast.args[0].args : new AST[] { ast.tag == 62 ? ast.args[2] : ast };
      for (int i = 0; i < selects.length; i++) {
        nameItems(selects[i]);
      }
      resolver.reset();
      resolver.store = state.model;
      state.ast = ast.tag == 78 ? resolver.resolveUnion(ast) : resolver.resolveNode(ast);
      return state.ast;
    }
  }

  /**
   * A read-only session takes no table locks, and its connections read the same tables through
   * the same cursors: their statements run one at a time under the session's monitor.
   */
  private final Object getMonitor()
  {
    return context.sqlHelp.isReadOnly() ? context.sqlHelp.getRoMonitor() : context;
  }

  /**
   * Result columns need names: a select item that is no column and has no alias is named by its
   * SQL text, or EXPR and its number when the text cannot be generated.
   */
  private final void nameItems(AST select)
  {
    if (select == null || select.tag != 61 || select.args[1] == null) {
      return;
    }
    AST[] items = select.args[1].args;
    for (int i = 0; i < items.length; i++)
    {
      AST item = items[i];
      if (item.value == null && item.args[0].tag != 68)
      {
        String name;
        try
        {
          name = parser.generateSql(item.args[0]);
        }
        catch (Exception e)
        {
          name = "EXPR" + (i + 1);
        }
        item.value = Identifier.create(name);
      }
    }
  }

  /**
   * Runs state.ast with the current parameter values; a result cursor of an earlier run is closed
   * first.
   */
  public AST execute(State state)
    throws DataSetException
  {
    synchronized (getMonitor())
    {
      if (state.resultCursor != null)
      {
        state.resultCursor.close();
        state.resultCursor = null;
      }
      AST ast = resolver.resolveQuery(state.ast, state.sql);
      // Table locks belong to transactions: only a writing connection of a transactional store
      // takes them.
      if (connection.getDataStore().getTxManager() != null && !connection.isReadOnlyTx()) {
        context.lockTables(ast, 2055, false);
      }
      context.execute(state);
      return ast;
    }
  }

  /**
   * The value holder of parameter index (0-based), or null when there is no such parameter.
   */
  public Variant getParameterValue(AST ast, int index)
  {
    AST[] parameters = collectParameters(ast);
    if (parameters == null || index < 0 || index >= parameters.length) {
      return null;
    }
    return parameters[index].variant;
  }

  /**
   * Sets parameter index (1-based), or every parameter for index 0; a null value binds NULL, or
   * for index 0 clears them. An index the statement does not have sets nothing.
   */
  public static void setParameter(State state, int index, Object value)
  {
    AST[] parameters = state.ast == null ? null : collectParameters(state.ast);
    int count = parameters == null ? 0 : parameters.length;
    for (int i = 0; i < count; i++) {
      if (i == index - 1 && value == null) {
        parameters[i].variant.setAssignedNull();
      } else if (index == 0 || i == index - 1) {
        setValue(parameters[i].variant, value);
      }
    }
  }

  private static void setValue(Variant variant, Object value)
  {
    if (value == null) {
      variant.setUnassignedNull();
    } else if (value instanceof String) {
      variant.setString((String) value);
    } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      variant.setInt(((Number) value).intValue());
    } else if (value instanceof Long) {
      variant.setLong(((Long) value).longValue());
    } else if (value instanceof Float) {
      variant.setFloat(((Float) value).floatValue());
    } else if (value instanceof Double) {
      variant.setDouble(((Double) value).doubleValue());
    } else if (value instanceof BigDecimal) {
      variant.setBigDecimal((BigDecimal) value);
    } else if (value instanceof Boolean) {
      variant.setBoolean(((Boolean) value).booleanValue());
    } else if (value instanceof Date) {
      variant.setDate((Date) value);
    } else if (value instanceof Time) {
      variant.setTime((Time) value);
    } else if (value instanceof Timestamp) {
      variant.setTimestamp((Timestamp) value);
    } else if (value instanceof byte[]) {
      variant.setByteArray((byte[]) value, ((byte[]) value).length);
    } else if (value instanceof InputStream) {
      variant.setInputStream((InputStream) value);
    } else {
      variant.setObject(value);
    }
  }

  /**
   * Result column flags as the resolver works them out for select items: 8, +1 when the column
   * cannot be written through, +2 when it is searchable, +16 for numbers, +32 for strings. Columns
   * of other cursors (type is their data type) are read-only.
   */
  public static int getColumnFlags(AST ast, int column, int type)
  {
    if (ast != null && ast.tag == 61 && column < ast.args[1].args.length) {
      return ast.args[1].args[column].intValue;
    }
    int flags = 9;
    if (type != 12 && type != 17 && type != 18) {
      flags += 2;
    }
    if (type >= 2 && type <= 10) {
      flags += 16;
    } else if (type == 16) {
      flags += 32;
    }
    return flags;
  }

  /**
   * The parameters of a statement in the order they appear, or null when it has none.
   */
  static AST[] collectParameters(AST ast)
  {
    AST list = null;
    switch (ast.tag)
    {
    case 61:
    case 78:
      list = ast.args[6];
      break;
    case 62:
    case 63:
      list = ast.args[3];
      break;
    case 64:
      list = ast.args[2];
      break;
    }
    return list == null ? null : list.args;
  }

  /**
   * A LIKE pattern: '%' any characters, '_' one character, escape (0 for none) before either or
   * itself for the character.
   */
  public static PatternMatch createPatternMatch(int pos, String pattern, char escape)
  {
    PatternMatch match = new PatternMatch('%', '_', escape);
    match.setPattern(pattern);
    if (match.validate() >= 0) {
      QueryError.invalidPattern(pos);
    }
    return match;
  }

  public QueryEngine(DataStoreConnection connection)
    throws DataSetException
  {
    this.connection = connection;
    parser = new QueryParser();
    parser.setDialect(this, connection.getLocale());
    resolver = new QueryResolver();
    context = new SqlContext(connection, 8);
    resolver.planner = context;
  }
}
