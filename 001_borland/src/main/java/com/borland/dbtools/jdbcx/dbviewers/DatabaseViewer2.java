/*
 * Shows a database connection's settings as a two-column table inside a scroll pane, where a
 * button in a cell opens a modal extended-properties editor. A constructor records the owning
 * Frame or Dialog, then initView builds the table, cell editor and bold renderer. setDatabase must
 * come after that, since it uses the table built there. The first setDatabase call creates the
 * table model and wires the renderer and a change listener; later calls stop any open edit and
 * point the existing model and renderer at the new DatabaseInfo. Begin-edit listeners are kept in
 * a Vector and called in the order they were added.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.DatabaseInfo;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;

public class DatabaseViewer2
extends JScrollPane
implements BeginEditEventFirer,ViewerHints
{   
	TableModelListener tableModelListener;
	ExtendedPropsCellEditor cellEditor;
    TableCellRenderer cellRenderer;
    DefaultCellEditor defaultEditor;
	JCheckBox checkBox;
	private void initTable()throws Exception
	{
		// flat button that opens the extended properties editor
		FixedLabelButton button=new FixedLabelButton("");
		button.setBackground(Color.white);
		button.setBorderPainted(false);
		button.setMargin(new Insets(0,0,0,0));
		cellEditor=new ExtendedPropsCellEditor(button);
		ExtendedPropsEditor2 editor;
        // The properties editor is owned by frame when one was given, otherwise by dialog; the
        // constructors set one of them before initView runs, and this choice relies on that order.
        if (frame!=null)
		  editor=new ExtendedPropsEditor2(frame);
        else
          editor=new ExtendedPropsEditor2(dialog);
		button.addActionListener(new EditPropertiesListener(this,editor,button));
		table=new DatabaseViewerTable(this);
        boldRenderer=new BoldCellRenderer(table);
		getViewport().add(table);
		setMinimumSize(new Dimension(0,0));
	}
	JTable table;
        Dialog dialog;        
	Frame frame;
	/**
	 * Handed to the model as its batch mode flag; when true, a cell change leaves the DatabaseInfo
	 * edit uncommitted.
	 */
	boolean useExtendedProperties;
    DatabaseViewerModel2 model;
    Font font;
    DatabaseInfo databaseInfo=null;
	BoldCellRenderer boldRenderer;

	protected void processBeginEditEvent(BeginEditEvent evt) 
	{
		int i;
		for (i=0;i<beginEditListeners.size();i++)
		{
			BeginEditEventListener l=(BeginEditEventListener)beginEditListeners.elementAt(i);
			l.editingBegan(evt);
		}
			
	}
	public synchronized void removeBeginEditEventListener(BeginEditEventListener l)
	{
		beginEditListeners.removeElement(l);
	}
	public synchronized void addBeginEditEventListener(BeginEditEventListener l)
	{
		beginEditListeners.addElement(l);
	}
	public void endEdit()
	{
		table.editingStopped(new ChangeEvent(this));
	}
	public String getTabText() 
	{
		return Res.bundle.getString(0);
	}
	public void setDatabase(DatabaseInfo db)
	{
		databaseInfo=db;
		// On first use the model is built; all its column headers are empty strings, so looking up
		// column zero by its name finds the first column for the bold renderer.
		if (model==null)
		{
		    model=new DatabaseViewerModel2(db,useExtendedProperties);
			table.setModel(model);
			table.getColumn(table.getColumnName(0)).setCellRenderer(boldRenderer);
			boldRenderer.setDatabaseInfo(db);
		
		    	tableModelListener=new TableModelChangeListener(this);
		    	model.addTableModelListener(tableModelListener);
		}
		else
		{
			// Any edit in progress is stopped before the model switches to the new database; a
			// failure there is ignored so the switch still happens.
			try
			{
				endEdit();
			}
			catch(Exception e){}	
			boldRenderer.setDatabaseInfo(db);
			model.setDatabase(db);
		}
	}
	void initView(boolean ux)
	{
		useExtendedProperties=ux;
		try
		{
			initTable();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private Vector beginEditListeners=new Vector();


	public DatabaseViewer2(Dialog parent,boolean ux) 
	{
		super();
		this.dialog=parent;
        checkBox=new JCheckBox();
        defaultEditor=new CheckBoxCellEditor(null,checkBox);
        cellRenderer=new CheckBoxCellRenderer(null);
		initView(ux);
	}
	public DatabaseViewer2(Frame parent,boolean ux) 
	{
		super();
		this.frame=parent;
        checkBox=new JCheckBox();
        defaultEditor=new CheckBoxCellEditor(null,checkBox);
        cellRenderer=new CheckBoxCellRenderer(null);
		initView(ux);
	}
}
