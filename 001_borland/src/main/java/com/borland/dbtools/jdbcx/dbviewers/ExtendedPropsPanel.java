/*
 * Edits a set of JDBC connection properties as a table with name, value and required-marker
 * columns, plus buttons to add a row, remove the selected row and reload from the driver. The
 * nested ExtendedPropsModel holds a Vector of DriverPropertyInfo rows and a private row count that
 * its methods keep in step with that Vector. It also holds a cloned Properties set, which loading
 * rewrites from the rows. setDatabase gives the model its saved properties, driver name and URL.
 * Reloading asks DriverManager for the driver that accepts the URL, merges the saved values into
 * the driver's property list and selects the first row. updateExtendedProps checks the required
 * rows and turns the rows back into Properties.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbswing.DBUtilities;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.sql.dataset.Database;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class ExtendedPropsPanel
extends JPanel
{
    static String title=Res.bundle.getString(9);
	  
     GridBagLayout spareLayout;

	BorderLayout borderLayout=new BorderLayout();
	JTable table;
	protected ExtendedPropsModel model;
	JButton reloadButton,removeButton,addButton;
	GridBagLayout gridLayout;
	TableScrollPane scrollPane;
	ColoredComboCellEditor comboHelper;
    JComboBox comboBox;
	void onReload(ActionEvent e)
	{
		model.reload(true,true);
	}
	void onRemove(ActionEvent e)
	{
		// Example: with three rows, removing row 2 leaves two and selects row 1; removing the only
		// row leaves none and disables Remove. The model fires no events itself, so the deletion
		// event is fired here.
		int row=table.getSelectedRow();
		if (row!=-1)
		{
			model.removeRow(row);
			model.fireTableRowsDeleted(row,row);
			int rowCount=model.getRowCount();
			if (row<rowCount)
				table.setRowSelectionInterval(row,row);
			else if (rowCount>0)
				table.setRowSelectionInterval(rowCount-1,rowCount-1);
			else
				removeButton.setEnabled(false);
		}
	}
	void onAdd(ActionEvent e)
	{
		// The new row has an empty name and value; toProperties skips rows with empty names, so
		// the row adds nothing until a name is typed.
		model.addRow();
		int row=model.getRowCount()-1;
		model.fireTableRowsInserted(row,row);
		table.setRowSelectionInterval(row,row);
		removeButton.setEnabled(true);
	}



	void initComponents() throws Exception
	{
		table=new ExtendedPropsChoiceTable(this);
		setLayout(gridLayout);
		addButton.setText(Res.bundle.getString(13));
		addButton.addActionListener(new ExtendedPropsThirdActionListener(this));
		removeButton.setText(Res.bundle.getString(14));
		removeButton.addActionListener(new ExtendedPropsSecondActionListener(this));
		reloadButton.setText(Res.bundle.getString(15));
		reloadButton.addActionListener(new ExtendedPropsFirstActionListener(this));
		scrollPane.setPreferredSize(new Dimension(200, 200));
		// The scroll pane spans four grid rows in column 0 and takes all spare space; the three
		// buttons stack in column 1.
		add(scrollPane,new GridBagConstraints(0, 0,1, 4, 1.0, 1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5, 5,5,5),0, 0));
		add(addButton,new GridBagConstraints(1, 0,1, 1, 0.0, 0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(5 ,5,5,5),0, 0));
		add(removeButton,new GridBagConstraints(1, 1,1, 1, 0.0, 0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(5, 5,5,5),0, 0));
		add(reloadButton,new GridBagConstraints(1, 2,1, 1, 0.0, 0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(5, 5,5,5),0, 0));
		scrollPane.getViewport().add(table);
	}
	void initPanel()
	{
		try
		{
			initComponents();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public java.util.Properties getProperties()
	{
		return model.toProperties();
	}
	public void enableControls(boolean enabled)
	{
		table.setEnabled(enabled);
		removeButton.setEnabled(enabled);
		reloadButton.setEnabled(enabled);
		addButton.setEnabled(enabled);
	}
	public void setDatabase(Properties props,String driver, String url,boolean showAll)
	{
		// The table is given the model before it is loaded, as loading selects its first row; then
		// columns are sized to the table width.
		table.setModel(model);
		model.setDatabase(props,driver,url, showAll);
		table.sizeColumnsToFit(-1);
	}
	public void setDatabase(Properties props,String driver, String url)
	{
		setDatabase(props,driver,url,true);
	}
	public ExtendedPropsPanel()
	{
		super();
		scrollPane = new TableScrollPane();
		gridLayout=new GridBagLayout();
		addButton=new JButton();
		spareLayout=new GridBagLayout();
		removeButton=new JButton();
		reloadButton=new JButton();
		// The model keeps only its second argument, as the owner whose table and Remove button it
		// updates.
		model=new ExtendedPropsModel(null,this);
		
		comboBox = new JComboBox();
		comboHelper=new ColoredComboCellEditor(null,comboBox);

		initPanel();
	}

	public static class ExtendedPropsModel
	extends AbstractTableModel
	{
		Properties properties;
		Vector rows;
		String url;
		String driverName;
		ExtendedPropsPanel owner;
		/**
		 * Kept apart from rows.size(); getRowCount and toProperties read it, so every change to
		 * rows must be matched here.
		 */
		private int rowCount=0;
		Properties toProperties()
		{
			Properties retVal=new Properties();
			// Example: rows (user, a), ("", x) and (timeout, null) give just user=a; when two rows
			// share a name, the later row's value wins.
			for (int q=0;q<rowCount;q++)
			{
				DriverPropertyInfo prop=((DriverPropertyInfo)rows.elementAt(q));
				String name=prop.name;
				if ((name!=null)&&(name.length()>0)&&(prop.value!=null))
					retVal.put(name,prop.value);
			}
			return retVal;
		}
		public boolean updateExtendedProps()
		{
			// If no properties have been set, nothing is checked and true is returned. Otherwise
			// the set is emptied first. A required row with a null value shows a message and
			// returns false, while an empty-string value passes. On success the field is replaced
			// by a new set built from the rows.
			if (properties!=null)
			{
				properties.clear();
				for (int i=0;i<rowCount;i++)
				{
					DriverPropertyInfo info=(DriverPropertyInfo)rows.elementAt(i);
					if (info.required)
					{
						String val=info.value;
						if (val==null)
						{
							JOptionPane.showMessageDialog(owner,DBUtilities.getWrappedText(Res.bundle.getString(20)),Res.bundle.getString(21),JOptionPane.INFORMATION_MESSAGE);
							return false;
						}
					}
				}
				properties=this.toProperties();
                             

			}
			return true;
		}

		public void removeRow(int row)
		{
			// Indexes at or past the row count are ignored.
			if (row<rowCount)
			{
				rows.removeElementAt(row);
				setRowCount(rowCount-1);
			}
		}
		public void addRow()
		{
			DriverPropertyInfo info=new DriverPropertyInfo("","");
			rows.addElement(info);
			setRowCount(rowCount+1);
		}
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			// Column 0 sets the name and column 1 the value; the required column and rows past the
			// end are ignored.
			if (rowIndex<rows.size())
			{
				DriverPropertyInfo info=(DriverPropertyInfo)rows.elementAt(rowIndex);
				switch (columnIndex)
				{
				case 0:
					info.name=(String)aValue;
					break;
				case 1:
					info.value=(String)aValue;
					break;
				}
			}
		}
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			// Rows past the end and unknown columns read as an empty string; column 2 shows a
			// bundle text only for required properties.
			String retVal="";
			if (rowIndex<rows.size())
			{
				DriverPropertyInfo rd=(DriverPropertyInfo)rows.elementAt(rowIndex);
				switch (columnIndex)
				{
				case 0:																																            	
					retVal=rd.name;
					break;
				case 1:
					retVal=rd.value;
					break;
				case 2:
					retVal=rd.required?Res.bundle.getString(19):"";
					break;
				}
			}
			return retVal;
		}
		/**
		 * Example with showAll true: the driver lists user, password and ssl, and the saved set
		 * holds user=a and timeout=5. The rows become user (a), password, ssl, then timeout (5) as
		 * an extra row. With showAll false only user (a) and timeout (5) remain.
		 */
		void loadInfos(DriverPropertyInfo[] infos,boolean showAll)
		{
			Properties props=this.properties;
			try
			{
				rows.removeAllElements();
				if (infos!=null)
				{
					//copy the saved values into the matching driver properties
					for (int i=0;i<infos.length;i++)
					{
						if (infos[i]!=null)
						{
							if ((props!=null)&&(infos[i].name!=null)&&(infos[i].name.length()>0))
							{
								Object savedVal=props.get(infos[i].name);
								if (savedVal!=null)
								{
									infos[i].value=(String)savedVal;
									// Removing matched names leaves only the saved properties the
									// driver does not list, and these are appended below as plain
									// rows.
									props.remove(infos[i].name);
									//if not showing all, add just the matches
									if(!showAll)
									{
										rows.addElement(infos[i]);
									}
								}
								
							}
							// add every driver property when showing all
							if(showAll)
								rows.addElement(infos[i]);
						}
					}
				}
				if (props!=null)
				{									 
					Enumeration ennum=props.propertyNames();
					while (ennum.hasMoreElements())
					{
						String propName=(String)ennum.nextElement();
						Object savedVal=props.get(propName);
						DriverPropertyInfo info=new DriverPropertyInfo(propName,(String)savedVal);
						rows.addElement(info);
					}
				}
			}
			catch(Throwable e)
			{																	
			}
			// Errors while building rows are swallowed and the rows added so far are kept. The
			// saved set is then rewritten from the rows, storing a null value as an empty string.
			props.clear();		      
			for (int i=0;i<rows.size();i++)
			{
				DriverPropertyInfo info=(DriverPropertyInfo)rows.elementAt(i);
				props.put(info.name,(info.value==null)?"":info.value);
			}
			setRowCount(rows.size());
			// A structure change is fired because the row count was set without any event.
			fireTableStructureChanged();
		}
		void reload(boolean clear,boolean showAll)
		{
			rows.removeAllElements();
			// onReload passes clear as true, so saved values are dropped and the driver's own
			// property list is shown.
			if (clear)
				properties.clear();
			DriverPropertyInfo[] infos=null;
			Driver drv=null;
			try
			{
				if ((driverName!=null)&&(driverName.length()>0))
					Database.addDrivers(driverName);
			}
			catch(Throwable e)
			{
			}
			try
			{
				// DriverManager.getDriver throws when no registered driver accepts the URL; that
				// is caught and leaves no driver, so only saved properties can become rows.
				drv= ((url!=null)&&(url.length()>0))?DriverManager.getDriver(url):null;
			}
			catch(Throwable e)
			{
				//no such driver
			}
			try
			{
				// The saved properties are passed as the proposed values to getPropertyInfo.
				infos=(drv!=null)?drv.getPropertyInfo(url,properties):null;
			}
			catch(Throwable e)
			{
			}
			if (infos!=null)
			{
				for (int j=0;j<infos.length;j++)
				{
					DriverPropertyInfo info=infos[j];
					rows.addElement(info);
				}
			}
			loadInfos(infos, showAll);
			// This uses owner.table, so the panel must have built its table before the model is
			// loaded.
			if (getRowCount()>0)
			{
				owner.table.setRowSelectionInterval(0,0);
				owner.removeButton.setEnabled(true);
			}
			else
				owner.removeButton.setEnabled(false);

		}
		public void preShow(boolean showAll)
		{
			// With no saved properties no driver query is made, and the table stays empty until
			// Reload is pressed.
			if (properties.size()>0)
			{
				reload(false,showAll);
			}
			else
			{
				rows.removeAllElements();
				Enumeration enum1=properties.propertyNames();
				while (enum1.hasMoreElements())
				{
					String propName=(String)enum1.nextElement();
					DriverPropertyInfo info=new DriverPropertyInfo(propName,(String)properties.get(propName));
					rows.addElement(info);
				}
			}
			// Set directly with no event.
			rowCount=rows.size();
			owner.removeButton.setEnabled(getRowCount()>0);
		}

		public void preShow()
		{
			preShow(true);
		}
		/**
		 * Returns the choices the driver supplied for a row, or null for rows past the end or
		 * properties without choices.
		 */
		public String[] getChoices(int row)
		{
			String[] retVal=null;
			if (row<rows.size())
			{
				DriverPropertyInfo info=(DriverPropertyInfo)rows.elementAt(row);
				retVal= info.choices;
			}
			return retVal;
		}
		
		public void setDatabase(Properties props,String driver,String url,boolean showAll)
		{
			this.driverName=driver;
			this.url=url;
			// A clone is edited, so the caller's Properties object is untouched; null starts an
			// empty set.
			this.properties=(props==null)?new Properties():(Properties)props.clone();
			preShow(showAll);
		}
		public void setDatabase(Properties props,String driver,String url)
		{
			setDatabase(props,driver,url,true);
		}
		/**
		 * Only stores the count; callers fire the matching table event.
		 */
		public void setRowCount(int rowCount)
		{
			if (rowCount!=this.rowCount)
			{
				this.rowCount=rowCount;
			}
		}
		public int getRowCount()
		{
			return rowCount;
		}
		public String getColumnName(int colIndex)
		{
			String retVal="";
			switch (colIndex)
			{
			case 0:
				retVal=Res.bundle.getString(16);
				break;
			case 1:
				retVal=Res.bundle.getString(17);
				break;
			case 2:
				retVal=Res.bundle.getString(18);
				break;
			}
			return retVal;
		}
		public int getColumnCount()
		{
			return 3;
		}
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return columnIndex<2;
		}
		public ExtendedPropsModel(ExtendedPropsPanel panel, ExtendedPropsPanel owner)
		{
			super();
			rows=new Vector();
			properties=null;
			this.owner=owner;
		}
	}
}
