/*
 * Read-only table model with one row per ColumnInfo and five columns: field name, native type,
 * length, nullability text and SQL type code. Headers come from the resource bundle.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.ColumnInfo;

import javax.swing.table.AbstractTableModel;

public class FieldGroupViewerModel
	extends AbstractTableModel
{
	ColumnInfo[] columns;
	public String getColumnName(int col)
	{
		String retVal="";
		switch (col)
		{
		case 0:
			retVal=Res.bundle.getString(23);
			break;
		case 1:
			retVal=Res.bundle.getString(24);
			break;
		case 2:
			retVal=Res.bundle.getString(25);
			break;
		case 3:
			retVal=Res.bundle.getString(26);
			break;
		case 4:
			retVal=Res.bundle.getString(27);
			break;
		}
		return retVal;
	}
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		Object retVal=null;
		// Length and SQL type are boxed as Integer; a column index outside 0 to 4 gives null, and
		// a row past the array's end throws ArrayIndexOutOfBoundsException.
		switch (columnIndex)
		{
		case 0:
			retVal=columns[rowIndex].getFieldName();
			break;
		case 1:
			retVal=columns[rowIndex].getNativeType();break;
			case 2:
				retVal=new Integer(columns[rowIndex].getLength());break;
			case 3:
				retVal=columns[rowIndex].getNullabilityAsString();break;
			case 4:
				retVal=new Integer(columns[rowIndex].getSqlType());
			}
		return retVal;
	}
	public int getColumnCount()
	{
		return 5;
	}
	public int getRowCount()
	{
		return columns.length;
	}
	public FieldGroupViewerModel(ColumnInfo[] columns)
	{
		this.columns=columns;
	}
}
