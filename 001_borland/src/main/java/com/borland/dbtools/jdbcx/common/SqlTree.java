/*
 * Keeps one SQL query as a QueryParser syntax tree and edits it in place: SELECT items, FROM
 * tables, GROUP BY and ORDER BY entries, join conditions in WHERE, and the DISTINCT flag. It then
 * turns the tree back into SQL text. The query clauses live in the root node's seven-entry
 * argument array, addressed through the *_SLOT indices, so a null statement makes most editors do
 * nothing and return an empty or false result. Only parseSql or setDatabase supplies a dialect,
 * and both generateSql overloads return an empty string while parser, statement or dialect is
 * null.
 */
package com.borland.dbtools.jdbcx.common;

import com.borland.datastore.sql.AST;
import com.borland.datastore.sql.QueryError;
import com.borland.datastore.sql.QueryParser;
import com.borland.datastore.sql.SqlDialect;
import com.borland.dbtools.jdbcx.metadata.ColumnInfo;
import com.borland.dx.sql.dataset.Database;

import java.util.Vector;

// This class is responsible for parsing sql and manipulating the parser AST

public class SqlTree {
  /**
   * Root node of the current query, or null when nothing has been parsed or built; a null SELECT
   * slot is read as "SELECT *".
   */
  AST statement = null;
  /**
   * Only the high bit of a sort node's intValue marks descending order, so it is set and cleared
   * with masks that keep the other bits.
   */
  static final int DESC_FLAG = 0x80000000;
  static int FROM_SLOT = 0, SELECT_SLOT = 1, WHERE_SLOT = 2, GROUP_BY_SLOT = 3, HAVING_SLOT = 4, ORDER_BY_SLOT = 5, LIMIT_SLOT = 6;
  /**
   * When true, addTableIfMissing never writes a catalog name into a new FROM entry; set by
   * setDatabase from the product name.
   */
  boolean isInformix;
  Database database;
  /**
   * Cached DISTINCT setting: getDistinct refreshes it from the statement, setDistinct writes it
   * back, and createStatement copies it into a new root.
   */
  boolean distinct;
  QueryParser parser;
  SqlDialect dialect;

  /**
   * Maps an aggregate name, compared case-sensitively, to its parser node tag; any other name,
   * including lowercase "avg", falls through to tag 73.
   */
  int aggregateFunctionTag(String funcName) {
    int funcAst = 73;
    if (funcName.equals("AVG")) {
      funcAst = 56;
    }
    else if (funcName.equals("SUM")) {
      funcAst = 57;
    }
    else if (funcName.equals("MAX")) {
      funcAst = 59;
    }
    else if (funcName.equals("MIN")) {
      funcAst = 58;
    }
    else if (funcName.equals("COUNT")) {
      funcAst = 60;
    }
    return funcAst;
  }

  /**
   * Returns a new array one longer, with arg at pos and later items shifted right; pos -1 means
   * append. For example args [a, b] and arg x give [a, x, b] for pos 1 and [a, b, x] for pos -1.
   * The input array is left unchanged.
   */
  AST[] insertArg(AST[] args, AST arg, int pos) {
    if (pos == -1) {
      pos = args.length;
    }
    AST[] newArgs = new AST[args.length + 1];
    for(int i = 0; i < pos; i++) {
      newArgs[i] = args[i];
    }
    for(int i = pos; i < args.length; i++) {
      newArgs[i + 1] = args[i];
    }
    newArgs[pos] = arg;
    return newArgs;
  }

  /**
   * Returns a new array one shorter, without the item at pos; for example [a, b, c] with pos 1
   * gives [a, c]. pos must be a valid index of args.
   */
  AST[] removeArg(AST[] args, int pos) {
    AST[] newArgs = new AST[args.length - 1];
    for(int i = 0; i < pos; i++) {
      newArgs[i] = args[i];
    }
    for(int i = pos + 1; i < args.length; i++) {
      newArgs[i - 1] = args[i];
    }
    return newArgs;
  }
  AST getWhereAst() {
    AST whereAst = null;
    if (statement != null) {
      whereAst = statement.args[WHERE_SLOT];
    }
    return whereAst;
  }

  /**
   * Only replaces the arguments of an existing SELECT list; when the slot is null (the "*" case)
   * the call has no effect.
   */
  void setSelectArgs(AST[] args) {
    if ((statement != null) && (statement.args[SELECT_SLOT] != null)) {
      statement.args[SELECT_SLOT].args = args;
    }
  }
  /**
   * A statement with no SELECT list stands for "SELECT *"; with no statement at all this returns
   * false.
   */
  public boolean isSelectAsterisk() {
    return statement != null && statement.args[SELECT_SLOT] == null;
  }

  /**
   * Returns the tree's own array, not a copy, so edits through it change the statement.
   */
  AST[] getSelectArgs() {
    AST[] args = null;
    if ((statement != null) && (statement.args[SELECT_SLOT] != null) && (statement.args[SELECT_SLOT].args != null)) {
      args = statement.args[SELECT_SLOT].args;
    }
    return args;
  }

  /**
   * Creates a root with all seven slots null, which isSelectAsterisk reads as "SELECT *", and
   * copies the cached distinct flag into intValue.
   */
  void createStatement() {
    statement = new AST(61, null, distinct ? 1 : 0, new AST[7]);
  }

  void clearFromTables() {
    if (statement != null) {
      statement.args[FROM_SLOT] = null;
    }
  }

  /**
   * Ensures the FROM list holds the table and returns the table description the query actually
   * uses. An existing entry matches on table name, and an empty schema or catalog in that entry
   * acts as a wildcard. On a match the result takes that entry's names and alias, so callers
   * qualify columns with the alias already in the query. A statement is created first when none
   * exists; null input returns null and changes nothing.
   */
  SqlTableInfo addTableIfMissing(SqlTableInfo tableInfo) {
    if (tableInfo != null) {
      if (statement == null) {
        createStatement();
      }
      AST fromAst = statement.args[FROM_SLOT];
      if (fromAst == null) {
        fromAst = new AST(72, null, 0, null);
      }
      if (fromAst.args == null) {
        fromAst.args = new AST[0];
      }
      boolean found = false;
      for(int i = 0; i < fromAst.args.length; i++) {
        // Each FROM entry's value is a four-element array of table, schema, catalog and alias;
        // null elements mean the part is absent.
        Object tableAndAlias[] = (Object[])fromAst.args[i].value;
        String table = tableAndAlias[0].toString();
        String schema = tableAndAlias[1] != null ? tableAndAlias[1].toString() : "";
        String catalog = tableAndAlias[2] != null ? tableAndAlias[2].toString() : "";
        if (table.equals(tableInfo.getTable()) && (schema.length() == 0 || schema.equals(tableInfo.getSchema())) && (catalog.length() == 0 || catalog.equals(tableInfo.getCatalog()))) {
          found = true;
          tableInfo = new SqlTableInfo(table, schema, catalog, tableAndAlias[3] != null ? tableAndAlias[3].toString() : "");
          break;
        }
      }
      if (!found) {
        boolean addCatalog;
        if (isInformix) {
          addCatalog = false;
        }
        else {
          addCatalog = Preferences.getGenerateCatalog();
        }
        // Empty schema and catalog are stored as null, and the new entry gets no alias. The
        // catalog is kept only when the database is not Informix and
        // Preferences.getGenerateCatalog() returns true.
        Object tableAndAlias[] = {tableInfo.getTable(), tableInfo.getSchema().length() > 0 ? tableInfo.getSchema() : null, addCatalog ? (tableInfo.getCatalog().length() > 0 ? tableInfo.getCatalog() : null) : null, null};
        // New tables are appended at the end of the FROM list.
        fromAst.args = insertArg(fromAst.args, new AST(69, tableAndAlias, 0, null), -1);
      }
      statement.args[FROM_SLOT] = fromAst;
    }
    return tableInfo;
  }

  /**
   * Depth-first search for the condition addWhereClauseIfNeeded builds: a tag 6 node whose left
   * child's first name equals primaryColumn and whose right child's value equals foreignColumn,
   * compared as strings. Only tag 2 nodes are descended into, left child first, so a match under
   * any other tag is not found; returns null when absent.
   */
  AST findRelationNode(AST ast, ColumnInfo primaryColumn, ColumnInfo foreignColumn) {
    AST foundAst = null;
    if (ast.tag == 6) {
      AST firstAst = ast.args[0];
      AST secondAst = ast.args[1];
      if ((firstAst.tag == 68) && (secondAst.tag == 74)) {
        if ( ((Object[])firstAst.value)[0].toString().equals(primaryColumn.toString()) &&
             secondAst.value.toString().equals(foreignColumn.toString())) {
          foundAst = ast;
        }
      }
    }
    else if (ast.tag == 2) {
      foundAst = findRelationNode(ast.args[0], primaryColumn, foreignColumn);
      if (foundAst == null) {
        foundAst = findRelationNode(ast.args[1], primaryColumn, foreignColumn);
      }
    }
    return foundAst;
  }

  /**
   * Returns the node whose first or second child is childAst by identity, recursing only through
   * tag 2 nodes; ast must have at least two args. Returns null when childAst cannot be reached
   * that way.
   */
  AST findParentNode(AST ast, AST childAst) {
    AST foundAst = null;
    if (ast.args[0] == childAst) {
      foundAst = ast;
    }
    else if (ast.args[1] == childAst) {
      foundAst = ast;
    }
    else if (ast.tag == 2) {
      foundAst = findParentNode(ast.args[0], childAst);
      if (foundAst == null) {
        foundAst = findParentNode(ast.args[1], childAst);
      }
    }
    return foundAst;
  }

  /**
   * Finds a GROUP BY entry by column name only, ignoring the table, and returns the first matching
   * index or -1; entries other than tag 68 nodes are skipped.
   */
  int indexOfGroupBy(GroupByInfo groupInfo) {
    int pos = -1;
    if ((statement != null) && (statement.args[GROUP_BY_SLOT] != null)) {
      AST groupAst = statement.args[GROUP_BY_SLOT];
      for(int i = 0; i < groupAst.args.length; i++) {
        AST groupItemAst = groupAst.args[i];
        if (groupItemAst.tag == 68) {
          Object names[] = (Object[])(groupItemAst.value);
          String column = names[0] == null ? "" : names[0].toString();
          if (column.equals(groupInfo.getColumn())) {
            pos = i;
            break;
          }
        }
      }
    }
    return pos;
  }

  /**
   * Same search for ORDER BY, looking at each sort node's first argument; returns the first index
   * whose column name matches, or -1.
   */
  int indexOfOrderBy(OrderByInfo orderInfo) {
    int pos = -1;
    if ((statement != null) && (statement.args[ORDER_BY_SLOT] != null)) {
      AST orderAst = statement.args[ORDER_BY_SLOT];
      for(int i = 0; i < orderAst.args.length; i++) {
        AST sortOrderAst = orderAst.args[i];
        if ((sortOrderAst.args != null) && (sortOrderAst.args.length > 0)) {
          AST exprAst = sortOrderAst.args[0];
          if (exprAst.tag == 68) {
            Object names[] = (Object[])(exprAst.value);
            String column = names[0] == null ? "" : names[0].toString();
            if (column.equals(orderInfo.getColumn())) {
              pos = i;
              break;
            }
          }
        }
      }
    }
    return pos;
  }

  public void removeSqlStatement() {
    statement = null;
  }

  /**
   * Returns the generated SQL with its WHERE text replaced by whereClause, leaving the tree
   * unchanged. The WHERE text is found by generating the whole statement and the WHERE subtree
   * separately, then locating the second inside the first. When no WHERE exists, a placeholder
   * condition is added for that step and removed again, so the result gains a condition. Only the
   * first occurrence is replaced; if the text is not found or there is no statement, the result is
   * empty.
   */
  public String replaceWhereClause(String whereClause) {
    String generatedSql = "";
    if (statement != null) {
      boolean added = false;
      AST ast = statement;
      if (statement.args[WHERE_SLOT] == null) {
        // temporary where clause, so the where part can be located in the generated sql
        added = true;
        AST args[] = new AST[2];
        Object names[] = {"COL1", "TAB1", null, null};
        args[0] = new AST(68, names, 0, null);
        args[1] = new AST(74, "COL1", 0, null);
        AST whereAst = new AST(6, null, 0, args);
        statement.args[WHERE_SLOT] = whereAst;
      }
      // The placeholder must stay in place for both generations and is removed only after them.
      String origGeneratedSql = generateSql();
      String oldWherePart = getWhereClause();
      if (added) {
        statement.args[WHERE_SLOT] = null;
      }
      int index = origGeneratedSql.indexOf(oldWherePart);
      if (index != -1) {
        generatedSql = origGeneratedSql.substring(0, index) + whereClause + origGeneratedSql.substring(index + oldWherePart.length());
      }
    }
    return generatedSql;
  }

  public void removeWhereClause() {
    if (statement != null) {
      statement.args[WHERE_SLOT] = null;
    }
  }

  /**
   * Generates SQL for the WHERE subtree alone with the parser's current dialect; empty when there
   * is no WHERE.
   */
  public String getWhereClause() {
    String where = "";
    if ((statement != null) && (statement.args[WHERE_SLOT] != null)) {
      where = parser.generateSql(statement.args[WHERE_SLOT]);
    }
    return where;
  }

  /**
   * Lists GROUP BY entries that are tag 68 name nodes, in order, with null names as empty strings;
   * other entries are skipped, so the result may be shorter than the clause.
   */
  public GroupByInfo[] getGroupByColumns() {
    GroupByInfo[] array = new GroupByInfo[0];
    if ((statement != null) && (statement.args[GROUP_BY_SLOT] != null)) {
      AST groupByAst = statement.args[GROUP_BY_SLOT];
      if (groupByAst.args != null) {
        Vector list = new Vector();
        for(int i = 0; i < groupByAst.args.length; i++) {
          AST groupAst = groupByAst.args[i];
          if (groupAst.tag == 68) {
            Object names[] = (Object[])(groupAst.value);
            String table = names[1] == null ? "" : names[1].toString();
            String column = names[0] == null ? "" : names[0].toString();
            list.addElement(new GroupByInfo(table, column));
          }
        }
        array = new GroupByInfo[list.size()];
        for(int i = 0; i < list.size(); i++) {
          array[i] = (GroupByInfo)list.elementAt(i);
        }
      }
    }
    return array;
  }

  /**
   * Removes the first entry matching the column name; when that empties the list, the whole GROUP
   * BY slot is cleared so no empty clause remains.
   */
  public boolean removeGroupBy(GroupByInfo groupInfo) {
    boolean removed = false;
    int index = indexOfGroupBy(groupInfo);
    if (index != -1) {
      removed = true;
      AST groupByAst = statement.args[GROUP_BY_SLOT];
      AST newArgs[] = removeArg(groupByAst.args, index);
      if (newArgs.length == 0) {
        statement.args[GROUP_BY_SLOT] = null;
      }
      else {
        groupByAst.args = newArgs;
      }
    }
    return removed;
  }

  /**
   * Inserts a GROUP BY entry right after frontOfColumn, or at the end when frontOfColumn is null
   * or not found, creating the clause if missing. Duplicates are not checked. Returns false only
   * when there is no statement.
   */
  public boolean addGroupBy(GroupByInfo groupInfo, GroupByInfo frontOfColumn) {
    boolean added = false;
    if (statement != null) {
      if (statement.args[GROUP_BY_SLOT] == null) {
        statement.args[GROUP_BY_SLOT] = new AST(72, null, 0, new AST[0]);
      }
      AST groupByAst = statement.args[GROUP_BY_SLOT];
      int index = -1;
      if (frontOfColumn != null) {
        int pos = indexOfGroupBy(frontOfColumn);
        if (pos != -1) {
          index = pos + 1;
        }
      }
      Object names[] = {groupInfo.getColumn(), groupInfo.getTable(), null, null};
      AST exprAst = new AST(68, names, 0, null);
      groupByAst.args = insertArg(groupByAst.args, exprAst, index);
      added = true;
    }
    return added;
  }

  /**
   * Changes only the high sort bit of the first entry matching the column; for example intValue 0
   * becomes 0x80000000 for descending and returns to 0 for ascending.
   */
  public boolean modifyOrderByColumn(OrderByInfo orderInfo) {
    boolean modified = false;
    int index = indexOfOrderBy(orderInfo);
    if (index != -1) {
      modified = true;
      AST orderByAst = statement.args[ORDER_BY_SLOT];
      AST orderAst = orderByAst.args[index];
      if (orderInfo.getAscending()) {
        orderAst.intValue = orderAst.intValue & ~DESC_FLAG;
      }
      else {
        orderAst.intValue = orderAst.intValue | DESC_FLAG;
      }
    }
    return modified;
  }

  /**
   * As in removeGroupBy, the ORDER BY slot is cleared when its last entry is removed.
   */
  public boolean removeOrderByColumn(OrderByInfo orderInfo) {
    boolean removed = false;
    int index = indexOfOrderBy(orderInfo);
    if (index != -1) {
      removed = true;
      AST orderByAst = statement.args[ORDER_BY_SLOT];
      AST[] newArgs = removeArg(orderByAst.args, index);
      if (newArgs.length == 0) {
        statement.args[ORDER_BY_SLOT] = null;
      }
      else {
        orderByAst.args = newArgs;
      }
    }
    return removed;
  }

  /**
   * Wraps the name node in a tag 66 sort node whose intValue is 0 or DESC_FLAG. Placement follows
   * addGroupBy: after frontOfColumn or at the end. An empty table name is stored as null.
   */
  public boolean addOrderByColumn(OrderByInfo orderInfo, OrderByInfo frontOfColumn) {
    boolean added = false;
    if (statement != null) {
      if (statement.args[ORDER_BY_SLOT] == null) {
        statement.args[ORDER_BY_SLOT] = new AST(72, null, 0, new AST[0]);
      }
      AST orderByAst = statement.args[ORDER_BY_SLOT];
      int index = -1;
      if (frontOfColumn != null) {
        int pos = indexOfOrderBy(frontOfColumn);
        if (pos != -1) {
          index = pos + 1;
        }
      }

      Object names[] = {orderInfo.getColumn(), orderInfo.getTable().length() > 0 ? orderInfo.getTable() : null, null, null};
      AST exprAst = new AST(68, names, 0, null);
      AST sortAst = new AST(66, null, orderInfo.getAscending() ? 0 : DESC_FLAG, new AST[] {exprAst});
      orderByAst.args = insertArg(orderByAst.args, sortAst, index);
      added = true;
    }
    return added;
  }

  /**
   * Each column goes right after the one before it, and the first after frontOfColumn, so the
   * given order is kept: with frontOfColumn X and [A, B] the list reads X, A, B. Once an add
   * returns false, the && skips the remaining adds.
   */
  public boolean addOrderByColumns(OrderByInfo orderInfo[], OrderByInfo frontOfColumn) {
    boolean added = true;
    for(int i = 0; i < orderInfo.length; i++) {
      OrderByInfo prevOrder = i == 0 ? frontOfColumn : orderInfo[i - 1];
      added = added && addOrderByColumn(orderInfo[i], prevOrder);
    }
    return added;
  }

  public OrderByInfo[] getOrderByColumns() {
    OrderByInfo[] array = new OrderByInfo[0];
    if ((statement != null) && (statement.args[ORDER_BY_SLOT] != null)) {
      AST orderByAst = statement.args[ORDER_BY_SLOT];
      if (orderByAst.args != null) {
        Vector list = new Vector();
        for(int i = 0; i < orderByAst.args.length; i++) {
          AST sortOrderAst = orderByAst.args[i];
          // Ascending unless the high bit is set.
          boolean asc = (sortOrderAst.intValue & DESC_FLAG) == 0;

          if ((sortOrderAst.args != null) && (sortOrderAst.args.length > 0)) {
            AST exprAst = sortOrderAst.args[0];
            if (exprAst.tag == 68) {
              Object names[] = (Object[])(exprAst.value);
              String table = names[1] == null ? "" : names[1].toString();
              String column = names[0] == null ? "" : names[0].toString();

              list.addElement(new OrderByInfo(table, column, asc));
            }
          }
        }
        array = new OrderByInfo[list.size()];
        for(int i = 0; i < list.size(); i++) {
          array[i] = (OrderByInfo)list.elementAt(i);
        }
      }
    }
    return array;
  }

  /**
   * Removes the join condition built by addWhereClauseIfNeeded. When the condition is the whole
   * WHERE, the clause is cleared; otherwise its parent node is replaced by the parent's other
   * child. For WHERE (A AND B) AND C, removing A leaves B AND C, and removing C leaves A AND B.
   * Nothing happens when the condition is not found.
   */
  public void removeRelationFromWhere(ColumnInfo primaryColumn, ColumnInfo foreignColumn) {
    AST whereAst = getWhereAst();
    if (whereAst != null) {
      AST relationAst = findRelationNode(whereAst, primaryColumn, foreignColumn);
      if (relationAst != null) {
        if (relationAst == whereAst) {
          // removing only relation
          statement.args[WHERE_SLOT] = null;
        }
        else {
          // Despite its name, this holds the parent of the found condition, which the search
          // reached through tag 2 nodes.
          AST equalOp = findParentNode(whereAst, relationAst);
          AST andAst = equalOp.args[0] == relationAst ? equalOp.args[1] : equalOp.args[0];
          if (equalOp == whereAst) {
            statement.args[WHERE_SLOT] = andAst;
          }
          else {
            // The parent is not the root, so the grandparent's slot that pointed at it is relinked
            // to the surviving sibling.
            AST parentNode = findParentNode(whereAst, equalOp);
            if (parentNode.args[0] == equalOp) {
              parentNode.args[0] = andAst;
            }
            else {
              parentNode.args[1] = andAst;
            }
          }
        }
      }
    }
  }

  /**
   * Adds primaryColumn = foreignColumn to WHERE unless findRelationNode already finds it. An
   * existing WHERE is kept by joining both under a new tag 2 node, with the new condition first.
   * With no WHERE the condition becomes the clause, and with no statement nothing changes.
   */
  public void addWhereClauseIfNeeded(ColumnInfo primaryColumn, ColumnInfo foreignColumn) {
    AST whereAst = getWhereAst();

    AST equalAst, args[];
    args = new AST[2];
    // The left side holds column and table names like other name nodes; the right side is a tag 74
    // node whose value is the foreign column text that findRelationNode compares.
    Object names[] = {primaryColumn.toString(), primaryColumn.getTableInfo().toString(), null, null};
    args[0] = new AST(68, names, 0, null);
    args[1] = new AST(74, foreignColumn.toString(), 0, null);
    equalAst = new AST(6, null, 0, args);

    boolean added = false;
    if (whereAst != null) {
      AST found = findRelationNode(whereAst, primaryColumn, foreignColumn);
      if (found == null) {
        args = new AST[2];
        args[0] = equalAst;
        args[1] = whereAst;
        AST andAst = new AST(2, null, 0, args);
        statement.args[WHERE_SLOT] = andAst;
      }
    }
    else if (statement != null) {
      statement.args[WHERE_SLOT] = equalAst;
    }
  }

  /**
   * Walks two-argument nodes of the WHERE tree and records, left to right, each node where one
   * side is a tag 74 node and the other a tag 68 node. When a node is not such a pair, both
   * children are searched instead, so nested conditions are found. A node without exactly two args
   * ends the walk at that point.
   */
  void collectParameters(Vector list, AST whereAst) {
    if ((whereAst.args != null) && (whereAst.args.length == 2)) {
      AST first = whereAst.args[0];
      AST parameter = null;
      AST column = null;
      if (first.tag == 74) {
        parameter = first;
        AST second = whereAst.args[1];
        if (second.tag == 68) {
          column = second;
        }
      }
      else {
        AST second = whereAst.args[1];
        if (second.tag == 74) {
          parameter = second;
          AST firstAst = whereAst.args[0];
          if (firstAst.tag == 68) {
            column = firstAst;
          }
        }
      }
      if (column != null) {
        String param = parameter.value.toString();
        Object names[] = (Object[])column.value;
        String columnName = names[0] == null ? "" : names[0].toString();
        String table = names[1] == null ? "" : names[1].toString();
        String schema = names[2] == null ? "" : names[2].toString();
        String catalog = names[3] == null ? "" : names[3].toString();
        // The table name also serves as the range name of the returned table description.
        SqlTableInfo tableInfo = new SqlTableInfo(table, schema, catalog, table);
        list.addElement(new ParameterInfo(param, columnName, null, tableInfo, false));
      }
      else {
        collectParameters(list, whereAst.args[0]);
        collectParameters(list, whereAst.args[1]);
      }
    }
  }

  public ParameterInfo[] getParameterizedColumns() {
    Vector list = new Vector();
    AST whereAst = getWhereAst();
    if (whereAst != null) {
      collectParameters(list, whereAst);
    }
    ParameterInfo parameters[] = new ParameterInfo[list.size()];
    for(int i = 0; i < list.size(); i++) {
      parameters[i] = (ParameterInfo)list.elementAt(i);
    }
    return parameters;
  }

  /**
   * Builds column descriptions from the SELECT list. "SELECT *" yields a single "*" entry. Plain
   * name items are linked to the FROM entry they name, and any other item is turned back into SQL
   * text and flagged as an expression. Items with no first argument are skipped.
   */
  public SqlColumnInfo[] getColumns() {
    SqlColumnInfo[] columns = new SqlColumnInfo[0];
    if (isSelectAsterisk()) {
      columns = new SqlColumnInfo[1];
      columns[0] = new SqlColumnInfo("*", null, null, false);
    }
    else {
      AST selectAsts[] = getSelectArgs();
      if (selectAsts != null) {
        Vector tempList = new Vector();
        SqlTableInfo sqlTableInfo[] = getTables();
        for(int i = 0; i < selectAsts.length; i++) {
          AST selectAst = selectAsts[i];
          if ((selectAst.args != null) && (selectAst.args[0] != null)) {
            String alias = selectAst.value == null ? "" : selectAst.value.toString();
            String column = "";
            String table = "";
            String schema = "";
            String catalog = "";
            boolean isExpression = false;
            SqlTableInfo sti = null;
            if (selectAst.args[0].tag == 68) {
              Object names[] = (Object[])(selectAst.args[0].value);
              column = names[0] == null ? "" : names[0].toString();
              table = names[1] == null ? "" : names[1].toString();
              schema = names[2] == null ? "" : names[2].toString();
              catalog = names[3] == null ? "" : names[3].toString();

              // need to figure out if it's a reference to a actual table or an alias
              for(int j = 0; j < sqlTableInfo.length; j++) {
                if ( (sqlTableInfo[j].getTable().equals(table) && (sqlTableInfo[j].getCatalog().equals(catalog) || catalog.length() == 0) && (sqlTableInfo[j].getSchema().equals(schema) || schema.length() == 0)) ||
                     (sqlTableInfo[j].getRange().equals(table))) {
                  sti = sqlTableInfo[j];
                }
              }
            }
            else {
              // this might be a aggregate function or calculated expression
              isExpression = true;
              parser.setDialect(dialect, null);
              column = parser.generateSql(selectAst.args[0]);
            }
            // Used for expressions and for names that match no FROM entry; an expression gets an
            // empty table, schema and catalog.
            if (sti == null) {
              sti = new SqlTableInfo(table, schema, catalog, null);
            }
            tempList.addElement(new SqlColumnInfo(column, alias, sti, isExpression));
          }
        }
        columns = new SqlColumnInfo[tempList.size()];
        for(int i = 0; i < tempList.size(); i++) {
          columns[i] = (SqlColumnInfo)tempList.elementAt(i);
        }
      }
    }
    return columns;
  }

  /**
   * Returns one description per FROM entry, in order, with null name parts as empty strings; the
   * range is the alias, or empty.
   */
  public SqlTableInfo[] getTables() {
    SqlTableInfo[] tables = new SqlTableInfo[0];
    if (statement != null) {
      AST fromAst = statement.args[FROM_SLOT];

      if ((fromAst != null) && (fromAst.args != null)) {
        tables = new SqlTableInfo[fromAst.args.length];
        for(int i = 0; i < fromAst.args.length; i++) {
          AST tableAst = fromAst.args[i];
          Object names[] = (Object[])(tableAst.value);
          String table = names[0] != null ? names[0].toString() : "";
          String schema = names[1] != null ? names[1].toString() : "";
          String catalog = names[2] != null ? names[2].toString() : "";
          String range = names[3] != null ? names[3].toString() : "";
          tables[i] = new SqlTableInfo(table, schema, catalog, range);
        }
      }
    }
    return tables;
  }

  public String generateSql(String origSql) throws SqlParsingException {
    String sql = "";
    if ((parser != null) && (statement != null) && (dialect != null)) {
      parser.setDialect(dialect, null);
      try {
        sql = parser.generateSql(statement);
      }
      catch(Exception ex) {
        int line = -1;
        int col = -1;
        if (ex instanceof QueryError) {
          line = ((QueryError)ex).getLineNumber() - 1;
          col = ((QueryError)ex).getColumnNumber() - 1;
        }
        throw new SqlParsingException(ex.getMessage(), origSql, line, col);
      }
    }
    return sql;
  }

  /**
   * Same generation, but any failure yields an empty string, as does a missing parser, statement
   * or dialect.
   */
  public String generateSql() {
    String sql = "";
    if ((parser != null) && (statement != null) && (dialect != null)) {
      parser.setDialect(dialect, null);
      try {
        sql = parser.generateSql(statement);
      }
      catch(Exception ex) {
        sql = "";
      }
    }
    return sql;
  }

  /**
   * Reads the flag from a tag 61 root's intValue, where 1 means distinct, and caches it; otherwise
   * returns the cached value.
   */
  public boolean getDistinct() {
    if ((statement != null) && statement.tag == 61) {
      distinct = statement.intValue == 1;
    }
    return distinct;
  }

  /**
   * Caches the flag so a statement created later by createStatement picks it up, and writes it
   * into the current root if that root is tag 61.
   */
  public void setDistinct(boolean dist) {
    distinct = dist;
    if ((statement != null) && statement.tag == 61) {
      statement.intValue = distinct ? 1 : 0;
    }
  }

  /**
   * Removes from the last index to the first, so with ascending positions the earlier indices
   * still point at the same columns; for example [0, 2] removes item 2, then item 0. Every removal
   * is attempted because & does not short-circuit, and the result is false if any removal failed.
   */
  public boolean removeColumns(int pos[]) {
    boolean removed = true;
    for(int i = pos.length - 1; i >= 0; i--) {
      removed = removed & removeColumn(pos[i]);
    }
    return removed;
  }

  /**
   * Removes one SELECT item; refuses when the query is "SELECT *" or pos is past the list.
   * Emptying the list also clears the FROM tables.
   */
  public boolean removeColumn(int pos) {
    boolean removed = false;
    // can't remove a column if all are selected
    if (isSelectAsterisk()) {
      return false;
    }
    AST asts[] = getSelectArgs();
    if ((asts != null) && (pos < asts.length)) {
      AST newAsts[] = removeArg(asts, pos);
      setSelectArgs(newAsts);
      // remove table(s) from FROM slot if all columns removed
      if (newAsts.length == 0) {
        clearFromTables();
      }
      removed = true;
    }
    return removed;
  }

  /**
   * Adds a SELECT item after index pos, so pos -1 puts it first; its table is first added to FROM
   * if missing. With a function name, the column expression is wrapped in that aggregate node,
   * with its distinct flag in intValue and no table qualifier. Otherwise the name is qualified by
   * the table's alias, or by the table name when there is no alias. A non-empty column name
   * becomes the item's alias. Returns true.
   */
  public boolean addColumn(SqlColumnInfo colInfo, int pos) {
    SqlTableInfo sti = addTableIfMissing(colInfo.getSqlTableInfo());
    boolean added = false;
    AST selectAst = statement.args[SELECT_SLOT];
    if (selectAst == null) {
      selectAst = new AST(72, null, 0, null);
    }
    if (selectAst.args == null) {
      selectAst.args = new AST[0];
    }
    // Turns pos into an insertion index, so the item lands after the one at pos.
    pos++;
    Object names[];
    AST funcAst;
    if (colInfo.getFunction().length() > 0) {
      int funcType = aggregateFunctionTag(colInfo.getFunction());
      AST exprAsts[] = new AST[1];
      names = new Object[] {colInfo.getColumnExpression(), null, null, null};
      exprAsts[0] = new AST(68, names, 0, null);
      int dist = colInfo.isDistinct() ? 1 : 0;
      funcAst = new AST(funcType, null, dist, exprAsts);
    }
    else {
      names = new Object[] {colInfo.getColumnExpression(), sti.getRange().length() > 0 ? sti.getRange() : sti.getTable(), null, null};
      funcAst = new AST(68, names, 0, null);
    }

    AST selExprAst[] = new AST[1];
    selExprAst[0] = funcAst;
    String alias = colInfo.getColumnName().length() > 0 ? colInfo.getColumnName() : null;
    AST columnAst = new AST(67, alias, 0, selExprAst);

    selectAst.args = insertArg(selectAst.args, columnAst, pos);
    statement.args[SELECT_SLOT] = selectAst;
    added = true;
    return added;
  }

  /**
   * Discards the whole statement and builds a new one holding only this table, which reads as
   * "SELECT *" because there is no SELECT list. The cached distinct flag carries over. With a null
   * table, the statement is simply removed.
   */
  public boolean makeSelectStar(SqlTableInfo sqlTableInfo) {
    removeSqlStatement();
    addTableIfMissing(sqlTableInfo);
    return true;
  }

  /**
   * Places the columns one after another: pos grows by one per item and addColumn inserts after
   * pos, so colInfo[i] lands at index pos + 1 + i. Stops adding after the first failure.
   */
  boolean addColumns(SqlColumnInfo colInfo[], int pos) {
    boolean added = true;
    for(int i = 0; i < colInfo.length; i++, pos++) {
      added = added && addColumn(colInfo[i], pos);
    }
    return added;
  }

  /**
   * On failure the statement is cleared and the error is rethrown with its 1-based position made
   * 0-based, or -1 when the error is not a QueryError.
   */
  void parseStatement(String sql) throws SqlParsingException {
    try {
      statement = parser.parse(sql);
    }
    catch(Exception ex) {
      statement = null;
      int line = -1;
      int col = -1;
      if (ex instanceof QueryError) {
        line = ((QueryError)ex).getLineNumber() - 1;
        col = ((QueryError)ex).getColumnNumber() - 1;
      }
      throw new SqlParsingException(ex.getMessage(), sql, line, col);
    }
  }

  /**
   * Acts only when db is non-null and differs from the current one. It recomputes the dialect and
   * checks the product name for "informix", ignoring case. If reading the metadata fails,
   * isInformix keeps its previous value.
   */
  public void setDatabase(Database db) {
    if (db != null && db != database) {
      database = db;
      dialect = MakeSqlDialect.getSqlDialect(db);
      try {
        isInformix = db.getMetaData().getDatabaseProductName().toLowerCase().indexOf("informix") != -1;
      }
      catch(Exception ex) {
      }
    }
  }

  /**
   * Takes the dialect from db on each call and replaces the statement with the parse result; the
   * database field and isInformix are not updated here.
   */
  public void parseSql(String sql, Database db) throws SqlParsingException {
    dialect = MakeSqlDialect.getSqlDialect(db);
    parser.setDialect(dialect, null);
    parseStatement(sql);
  }

  /**
   * Starts with no statement and no dialect, so generateSql returns an empty string until parseSql
   * or setDatabase has run.
   */
  public SqlTree() {
    dialect = null;
    parser = new QueryParser();
    distinct = false;
    database = null;
    isInformix = false;
  }
}
