/*
 * Options dialog that mirrors four stored preferences in radio buttons and check boxes: the load
 * option, live query, remember passwords and use transactions. The constructor creates every
 * control, then buildUi reads the current Preferences values into them and lays them out across
 * two tabs. onOk writes all four values back before disposing, while onCancel disposes without
 * writing. show re-centres the dialog on its parent each time.
 */
package com.borland.dbtools.jdbcx.dialogs;

import com.borland.dbtools.common.ButtonStrip;
import com.borland.dbtools.common.DefaultDialog;
import com.borland.dbtools.common.Help;
import com.borland.dbtools.jdbcx.common.Preferences;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;

public class OptionsDialog extends DefaultDialog
{
    JPanel         mainPanel    = new JPanel();
    JCheckBox      useTransactionsBox;
    GridBagLayout  generalLayout;
    JRadioButton   loadUncachedRadio;
    JRadioButton   loadAllRadio;
    JRadioButton   loadAsNeededRadio;
    JPanel         loadOptionsPanel;
    JCheckBox      rememberPasswordsBox;
    JCheckBox      liveQueryBox;
    GridBagLayout  tabLayout;
    JPanel         optionsTabPanel;
    GridLayout     tabGridLayout;
    JTabbedPane    tabs;
    JPanel         tabHolder;
    GridBagLayout  spareLayout = new GridBagLayout();
    JButton        okButton;
    JButton        cancelButton;
    JButton        helpButton;
    JPanel         buttonStrip;

    /**
     * Every control must exist before buildUi configures it; contentLayout, declared further down
     * without an initializer, is also created here because buildUi sets it on mainPanel.
     */
    public OptionsDialog(Frame frame)
    {
        super (frame, Res.bundle.getString(15), true);

        buttonStrip = new ButtonStrip();
        helpButton = new JButton();
        cancelButton = new JButton();
        okButton = new JButton();
        tabHolder = new JPanel();
        tabs = new JTabbedPane();
        tabGridLayout = new GridLayout();
        optionsTabPanel = new JPanel();
        contentLayout = new GridBagLayout();
        tabLayout = new GridBagLayout();
        liveQueryBox = new JCheckBox();
        rememberPasswordsBox = new JCheckBox();
        loadOptionsPanel = new JPanel();
        loadAsNeededRadio = new JRadioButton();
        loadAllRadio = new JRadioButton();
        loadUncachedRadio = new JRadioButton();
        generalLayout = new GridBagLayout();
        useTransactionsBox = new JCheckBox();

        // An exception in buildUi is printed and skips pack, which leaves the dialog unsized.
        try {
            buildUi();
            pack();
        } catch( Exception e) {
            e.printStackTrace();
        }
    } // end of ctor

    /**
     * Opens help with the fixed id 1, whichever tab is showing.
     */
    void onHelp(ActionEvent ae) {
        Help.invoke(this, 1);
    }

    /**
     * Controls touch Preferences only in onOk, so closing here leaves every stored preference as
     * it was.
     */
    void onCancel(ActionEvent ae) {
        dispose();
    }

    /**
     * Codes match the switch in buildUi: as needed gives 2, all gives 0, uncached gives 4. With
     * no radio selected, 2 is saved. The other three preferences are written even if
     * unchanged.
     */
    void onOk(ActionEvent ae) {
        // The default of 2 also covers a stored code outside 0, 2 and 4, for which buildUi selects
        // no radio.
        int loadOption = 2;
	    if (loadAsNeededRadio.isSelected()) {
		    loadOption = 2;
	    } else if (loadAllRadio.isSelected()) {
		    loadOption = 0;
	    } else if (loadUncachedRadio.isSelected()) {
		    loadOption = 4;
	    }
	    Preferences.setLoadOption(loadOption);
        Preferences.setLiveQuery(liveQueryBox.isSelected());
        Preferences.setRememberPasswords(rememberPasswordsBox.isSelected());
        Preferences.setUseTransactions(useTransactionsBox.isSelected());
        dispose();
    }


    void buildUi() throws Exception {
        loadAsNeededRadio.setText(Res.bundle.getString(16));
        loadAllRadio.setText(Res.bundle.getString(17));
        loadUncachedRadio.setText(Res.bundle.getString(18));
        // Grouping makes the three load radios mutually exclusive, so at most one is selected and
        // onOk's if-chain sees a single choice.
        ButtonGroup loadButtonGroup = new ButtonGroup();
        useTransactionsBox.setText(Res.bundle.getString(19));
        // Every preference control is initialised from Preferences here, so reopening the dialog
        // shows the values saved by an earlier onOk.
        useTransactionsBox.setSelected(Preferences.getUseTransactions());


        loadButtonGroup.add(loadAllRadio);
        loadButtonGroup.add(loadUncachedRadio);
        loadButtonGroup.add(loadAsNeededRadio);
        // Maps the stored code to a radio: 0 selects load all, 2 selects as needed and 4 selects
        // uncached; any other value falls through with no radio selected.
        switch (Preferences.getLoadOption()) {
            case 0:
                loadAllRadio.setSelected(true);
                break;
            case 2:
                loadAsNeededRadio.setSelected(true);
                break;
            case 4:
                loadUncachedRadio.setSelected(true);
                break;
        }

        mainPanel.setLayout(contentLayout);

        helpButton.setText(Res.bundle.getString(3));
	helpButton.setMnemonic(Res.bundle.getString(4).charAt(0));
        helpButton.addActionListener(new OptionsCancelListener(this));
        tabHolder.setLayout(tabGridLayout);

        cancelButton.setText(Res.bundle.getString(2));
        cancelButton.addActionListener(new OptionsEnableListener(this));
        okButton.setText(Res.bundle.getString(9));
        okButton.addActionListener(new OptionsHelpListener(this));
        optionsTabPanel.setLayout(tabLayout);
        liveQueryBox.setText(Res.bundle.getString(20));
        liveQueryBox.setSelected(Preferences.getLiveQuery());
        rememberPasswordsBox.setText(Res.bundle.getString(21));
        rememberPasswordsBox.setSelected(Preferences.getRememberPasswords());
        loadOptionsPanel.setLayout(generalLayout);
        getContentPane().add(mainPanel);
        loadOptionsPanel.setBorder(BorderFactory.createTitledBorder(Res.bundle.getString(22)));
        // mainPanel fills the content pane: the tab holder spans both columns of row 0 and takes
        // all spare space, and the button strip sits at column 1 of row 1, anchored right.
        mainPanel.add(tabHolder, new GridBagConstraints(0, 0, 2, 1, 1, 1
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5), 0, 0));
        mainPanel.add(buttonStrip, new GridBagConstraints(1, 1, 1, 1, 0, 0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5), 0, 0));
        buttonStrip.add(okButton, new GridBagConstraints(0, 0, 1, 1, 0, 0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5), 0, 0));
        buttonStrip.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0, 0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5), 0, 0));
        buttonStrip.add(helpButton, new GridBagConstraints(2, 0, 1, 1, 0, 0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5), 0, 0));
        tabHolder.add(tabs, null);
        // The first tab holds only the remember passwords box. The second holds optionsTabPanel,
        // with the titled load options panel in row 0, live query in row 1 and use transactions in
        // row 2, all at column 1.
        tabs.addTab(Res.bundle.getString(23), rememberPasswordsBox);
        tabs.addTab(Res.bundle.getString(24), optionsTabPanel);
        optionsTabPanel.add(liveQueryBox,  new GridBagConstraints(1, 1, 1, 1, 0, 0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0), 0, 0));
        optionsTabPanel.add(loadOptionsPanel,  new GridBagConstraints(1, 0, 1, 1, 1, 1
            , GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));
        // The radios stack in rows 0 to 2 of the load options panel, in the order as needed, all,
        // uncached.
        loadOptionsPanel.add(loadAsNeededRadio,  new GridBagConstraints(0, 0, 1, 1, 1, 0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0), 0, 0));
        loadOptionsPanel.add(loadAllRadio,  new GridBagConstraints(0, 1, 1, 1, 1, 0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0), 0, 0));
        loadOptionsPanel.add(loadUncachedRadio,  new GridBagConstraints(0, 2, 1, 1, 1, 0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0), 0, 0));
        optionsTabPanel.add(useTransactionsBox,  new GridBagConstraints(1, 2, 1, 1, 0, 0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0), 0, 0));

        setDefaultButton(okButton);
    }


    GridBagLayout  contentLayout;
    public void show() {
        // Re-centres on the owning window every time the dialog is shown, not just the first time.
        setLocationRelativeTo(this.getParent());
        super.show();
    }

}
