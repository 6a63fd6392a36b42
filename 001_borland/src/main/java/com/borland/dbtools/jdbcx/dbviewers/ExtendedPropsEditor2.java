/*
 * Modal dialog that wraps an ExtendedPropsPanel with OK, Cancel and Help buttons for editing a
 * DatabaseInfo's extended properties. setDatabase must be called before OK is pressed: it stores
 * the DatabaseInfo, clears the OK flag and loads the panel with the saved properties, driver and
 * URL. OK validates the panel's rows and, if they pass, writes the rebuilt properties to the
 * DatabaseInfo and closes. Cancel just closes, so isOK tells a caller which way the dialog ended.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.common.ButtonStrip;
import com.borland.dbtools.common.Help;
import com.borland.dbtools.jdbcx.metadata.DatabaseInfo;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class ExtendedPropsEditor2
extends JDialog
{
    DatabaseInfo databaseInfo;
	static String title=Res.bundle.getString(9);

	boolean okPressed;

	JButton okButton;
	JButton cancelButton;
	JButton helpButton;

	JPanel buttonPanel;
	ExtendedPropsPanel propsPanel;
	BorderLayout layout;	
    JPanel contentPanel=new JPanel();
	void onHelp(ActionEvent e)
	{
		Help.invoke(this,10);
	}
	void onCancel(ActionEvent e)
	{
		dispose();
	}
	void onOk(ActionEvent e)
	{
		// updateExtendedProps returns false when a required property has no value, which leaves
		// the dialog open; otherwise its rebuilt properties are stored inside an edit opened with
		// beginEdit.
		if (propsPanel.model.updateExtendedProps())
		{
            databaseInfo.beginEdit();
			databaseInfo.setExtendedProperties(propsPanel.model.properties);
			okPressed=true;
			dispose();
		}
	}



	void initComponents() throws Exception
	{

		contentPanel.setLayout(layout);
		helpButton.setText(Res.bundle.getString(10));
		helpButton.addActionListener(new ExtendedPropsEditorThirdActionListener(this));
		cancelButton.setText(Res.bundle.getString(11));
		cancelButton.addActionListener(new ExtendedPropsEditorSecondActionListener(this));
		okButton.setText(Res.bundle.getString(12));
		okButton.addActionListener(new ExtendedPropsEditorFirstActionListener(this));

		getContentPane().add(contentPanel);
		contentPanel.add(buttonPanel,BorderLayout.SOUTH);
		buttonPanel.add(okButton,null);
		buttonPanel.add(cancelButton,null);
		buttonPanel.add(helpButton,null);
		contentPanel.add(propsPanel,BorderLayout.CENTER);
	}
	void initDialog()
	{
		try
		{			        	  
			initComponents();
			pack();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public boolean isOK()
	{
		return okPressed;
	}
	public void setDatabase(DatabaseInfo db)
	{
        databaseInfo=db;
		okPressed=false;
		propsPanel.setDatabase(databaseInfo.getExtendedProperties(),databaseInfo.getDriver(),databaseInfo.getURL());
	}	
	public ExtendedPropsEditor2(Dialog parent)
	{
		super(parent,title,true);
		// Every component is created before initDialog, since initComponents lays them out and
		// would fail on a null field.
		layout=new BorderLayout();
		propsPanel=new ExtendedPropsPanel();
		buttonPanel=new ButtonStrip();
		helpButton=new JButton();
		cancelButton=new JButton();
		okButton=new JButton();
		okPressed=false;


      initDialog();
	}
	public ExtendedPropsEditor2(Frame parent) 
	{
		super(parent,title,true);
		layout=new BorderLayout();
		propsPanel=new ExtendedPropsPanel();
		buttonPanel=new ButtonStrip();
		helpButton=new JButton();
		cancelButton=new JButton();
		okButton=new JButton();
		okPressed=false;

		initDialog();
	}
}
