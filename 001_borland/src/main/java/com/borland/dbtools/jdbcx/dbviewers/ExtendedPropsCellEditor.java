/*
 * Cell editor whose component is a button. Starting an edit shows the cell's text on the button.
 * The edit's value is that text, or the DatabaseInfo's stringified extended properties if
 * setDatabase was called after the edit started.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.DatabaseInfo;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;

public class ExtendedPropsCellEditor
extends DefaultCellEditor
{
    DatabaseInfo databaseInfo;
	String editorText;
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
	  ((JButton)editorComponent).setText(value.toString());		
	  editorText=value.toString();		
	  databaseInfo=null;
	  return editorComponent;
	}
    
    public void setDatabase(DatabaseInfo dbInfo) {
        this.databaseInfo = dbInfo;
    }
                                                           
	public Object getCellEditorValue()
	{
		if (databaseInfo!=null)
			return databaseInfo.getStringifiedExtendedProperties();
		else
			return editorText;
	}
	//call the super
	protected void fireEditingStopped()
	{
		super.fireEditingStopped();
	}
	public ExtendedPropsCellEditor(JButton b)
	{
		// DefaultCellEditor needs a component to build on, so a spare check box is passed and then
		// replaced by the button, which starts editing on a single click.
		super(new JCheckBox());
		editorComponent=b;		
		setClickCountToStart(1);
		b.addActionListener(new ExtendedPropsCellEditorStopListener(this));
		
	}

}
