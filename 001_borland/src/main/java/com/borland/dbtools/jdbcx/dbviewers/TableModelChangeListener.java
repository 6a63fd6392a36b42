/*
 * Turns every table model change, of any kind, into a BeginEditEvent sourced from this listener
 * and hands it to processBeginEditEvent of the DatabaseViewer2.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

class TableModelChangeListener implements TableModelListener
{
  public void tableChanged(TableModelEvent tableModelEvent)
  {
    BeginEditEvent editEvent = new BeginEditEvent(this);
    viewer.processBeginEditEvent(editEvent);
  }

  TableModelChangeListener(DatabaseViewer2 viewer)
  {
    this.viewer = viewer;
  }

  final DatabaseViewer2 viewer;
}
