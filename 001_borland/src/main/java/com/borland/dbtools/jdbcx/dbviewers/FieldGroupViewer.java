/*
 * Scroll pane that shows column metadata in a table; each setFieldsArray call swaps in a new
 * five-column model for the given ColumnInfo array and refits the column widths to the table.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.ColumnInfo;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public class FieldGroupViewer
extends JScrollPane
implements ViewerHints
{
	JTable table;
	private void initView()throws Exception
	{	        
		setColumnHeaderView(table.getTableHeader());
		getViewport().add(table,null);
		setMinimumSize(new Dimension(0,0));
	}	
	public String getTabText() 
	{
		return Res.bundle.getString(22);
	}
	public void setFieldsArray(ColumnInfo[] fields)
	{

		FieldGroupViewerModel g=new FieldGroupViewerModel(fields);
		table.setModel(g);
		table.sizeColumnsToFit(-1);
		}	
	public FieldGroupViewer() {
		super();
		table=new JTable();
		try
		{
			initView();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
