/*
 * Table in which the column captioned with QueryDataModule.sqlColumnCaption is edited by the
 * page's sqlButtonAction, while other columns use JdbTable's usual editor.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.dbswing.JdbTable;

import javax.swing.table.TableCellEditor;

class SqlColumnTable
    extends JdbTable
{
  final DataStorePumpDialogPage2 page;

  SqlColumnTable(DataStorePumpDialogPage2 page) {
    this.page = page;
  }
  public TableCellEditor getCellEditor(int row, int column) {
    if(this.getColumnName(column).equals(QueryDataModule.sqlColumnCaption))
        return page.sqlButtonAction;
    return super.getCellEditor(row,column);
  }
}
