package com.borland.datastore.sql;

/**
 * A named entry of a name scope: a table under its alias, or a column under its table's alias.
 */
class BaseNode
{
  Identifier name;
  Identifier qualifier;
}
