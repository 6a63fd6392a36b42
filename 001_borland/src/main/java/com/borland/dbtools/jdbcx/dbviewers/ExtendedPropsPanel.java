package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbswing.TableScrollPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * Panel with a three-column table of driver properties, and Reload, Remove and Add buttons to its
 * right.
 */
public class ExtendedPropsPanel
extends JPanel
{
    static String title=Res.bundle.getString(9);
	  
     GridBagLayout spareLayout;

	BorderLayout borderLayout=new BorderLayout();
	JTable table;
	protected ExtendedPropsPanel$ExtendedPropsModel model;
	JButton addButton,removeButton,reloadButton;
	GridBagLayout gridLayout;
	TableScrollPane scrollPane;
	ColoredComboCellEditor comboHelper;
    JComboBox comboBox;
	void onReload(ActionEvent e)
	{
		// Reload clears the current values, then refetches everything the driver reports.
		model.reload(true,true);
	}
	void onRemove(ActionEvent e)
	{
		// After a removal, selection moves to the row that took its place, or else the new last
		// row. With no rows left, Remove is disabled. Example: removing row 2 of 3 leaves 2 rows,
		// so row 1 is selected.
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
	/**
	 * New rows have an empty name and value, are appended at the end, and are selected.
	 */
	void onAdd(ActionEvent e)
	{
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
		reloadButton.setText(Res.bundle.getString(13));
		reloadButton.addActionListener(new ExtendedPropsThirdActionListener(this));
		removeButton.setText(Res.bundle.getString(14));
		removeButton.addActionListener(new ExtendedPropsSecondActionListener(this));
		addButton.setText(Res.bundle.getString(15));
		addButton.addActionListener(new ExtendedPropsFirstActionListener(this));
		scrollPane.setPreferredSize(new Dimension(200, 200));
		// The table spans four grid rows in column 0 and takes all spare space; the buttons stack
		// in column 1 with zero weight.
		add(scrollPane,new GridBagConstraints(0, 0,1, 4, 1.0, 1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5, 5,5,5),0, 0));
		add(reloadButton,new GridBagConstraints(1, 0,1, 1, 0.0, 0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(5 ,5,5,5),0, 0));
		add(removeButton,new GridBagConstraints(1, 1,1, 1, 0.0, 0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(5, 5,5,5),0, 0));
		add(addButton,new GridBagConstraints(1, 2,1, 1, 0.0, 0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(5, 5,5,5),0, 0));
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
		addButton.setEnabled(enabled);
		reloadButton.setEnabled(enabled);
	}
	public void setDatabase(Properties props,String driver, String url,boolean showAll)
	{
		// The model is loaded before being set on the table, and then columns are sized to the
		// table width.
		model.setDatabase(props,driver,url, showAll);
		table.setModel(model);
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
		reloadButton=new JButton();
		spareLayout=new GridBagLayout();
		removeButton=new JButton();
		addButton=new JButton();
		// The model takes this panel as owner because it reads owner.table and owner.removeButton.
		model=new ExtendedPropsPanel$ExtendedPropsModel(null,this);
		
		comboBox = new JComboBox();
		comboHelper=new ColoredComboCellEditor(null,comboBox);

		initPanel();
	}
}
