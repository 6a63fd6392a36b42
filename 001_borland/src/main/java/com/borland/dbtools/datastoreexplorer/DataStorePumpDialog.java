package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;
import com.borland.dbswing.DBExceptionHandler;
import com.borland.dbswing.DBUtilities;
import com.borland.dbtools.common.ButtonStrip;
import com.borland.dbtools.common.DefaultDialog;
import com.borland.dbtools.common.Help;
import com.borland.dx.dataset.TableDataSet;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Two-page modal wizard. isClickedFinish is true only after Finish passes validateImportTables,
 * and callers read it after the dialog closes.
 */
public class DataStorePumpDialog extends DefaultDialog{
    boolean clickedFinish;
    Frame owner;
    int pageIndex;
    int pageCount;
    DataStore dataStore;
    DataStorePump dataStorePump;
    int lastIndex;

    TableDataSet                    tableSet;

    JPanel                          mainPanel = new JPanel();
    BorderLayout                    borderLayout = new BorderLayout();
    JPanel                          buttonStrip = new ButtonStrip();
    JPanel                          pagePanel = null;

    JButton                         backButton = new JButton();
    JButton                         nextButton = new JButton();
    JButton                         helpButton = new JButton();
    JButton                         finishButton = new JButton();

    /**
     * Field initializers run before the constructor body, so dataStorePump and dataStore are still
     * null while the pages are built.
     */
    DataStorePumpDialogPage1        page1 = new DataStorePumpDialogPage1(this);
    DataStorePumpDialogPage2        page2 = new DataStorePumpDialogPage2(this);

    JButton                         cancelButton = new JButton();

    /** Event upon user cancel */
    void onCancel(ActionEvent ae){
        dispose();
    }//onCancel

    /** Event upon user clicking finish */
    void onFinish(ActionEvent ae){
        // A failed check keeps the dialog open with clickedFinish still false.
        if(!validateImportTables())
            return;

        clickedFinish = true;
        dispose();
    }//onFinish

    /** Event upon user clicking help */
    void onHelp(ActionEvent ae){
		Help.invoke(this, 20);
    }//onHelp


    /** Event upon user clicking next */
    void onNext(ActionEvent ae){
        // No bounds check here; updateButtons disables Next on the last page and Back on the
        // first.
        pageIndex++;
        showCurrentPage();
    }//onNext

    /** Event upon user clicking back */
    void onBack(ActionEvent ae){
        pageIndex--;
        showCurrentPage();
     }//onBack

    /**
     * Returns false on an empty store name or query, or when the user answers No to a duplicate or
     * overwrite prompt. Only an explicit No stops; closing a prompt continues. Any exception
     * is reported and returns false.
     */
    boolean validateImportTables(){
        try{
            TableDataSet tds = QueryDataModule.getDataModule().getImportTablesDataSet();
            tds.first();

            //Ensure that no one created a table with empty store name or with an empty query
            Vector storeNames = new Vector();
            while(tds.inBounds()){

                String storeName = tds.getString(QueryDataModule.storeNameColumnString);
                if(storeName.length() == 0){
                    JOptionPane.showMessageDialog(
                                                  this,
                                                  DBUtilities.getWrappedText(Res.bundle.getString(213)),
                                                  Res.bundle.getString(21),
                                                  JOptionPane.INFORMATION_MESSAGE);
                    return false;
                }//if
                storeNames.addElement(storeName);

                String sql = tds.getString(QueryDataModule.sqlColumnString);
                if(sql.length() == 0){
                    JOptionPane.showMessageDialog(
                                                  this,
                                                  DBUtilities.getWrappedText(Res.bundle.getString(214)),
                                                  Res.bundle.getString(21),
                                                  JOptionPane.INFORMATION_MESSAGE);
                    return false;
                }//if

                tds.next();
            }//while


            //Now make sure that the new table name entered is not going to overwrite another.  If it does
            //make sure that the user would like this to happen

            //Need to step through to find duplicates first, return those duplicate names
            //This if statement below builds a list of any names that are duplicated
            int size = storeNames.size();
            Vector duplicates = new Vector();

            // Each duplicated name is listed once: [A,B,A,A] gives [A].
            for(int i = 0; i < size; i++){
                Object current = storeNames.elementAt(i);
                for(int j = i+1; j < size; j++){
                    if(current.equals(storeNames.elementAt(j)) &&
                        duplicates.indexOf(current) == -1){
                        //Then a duplicate has been found!
                        duplicates.addElement(current);
                    }//if
                }//for
            }//for

            //Warn the user about the duplicates, who continues based on the users response
            if(duplicates.size() > 0){
                //There was a duplicate found!
                int option = JOptionPane.showConfirmDialog(
                                          this,
                                          DBUtilities.getWrappedText(
                                            Res.bundle.getString(215)),
                                          Res.bundle.getString(21),
                                          JOptionPane.YES_NO_OPTION,
                                          JOptionPane.QUESTION_MESSAGE);
                if(option == JOptionPane.NO_OPTION)
                    return false;
            }//if


            //Now find tables that would overwrite ones that already exist in the
            //current datastore that we are importing the tables to - this statement below
            //builds a list of the names in this dataset that exist in the datastore
            //and tell the user about them, and if they would like to continue
            Vector existingConflictNames = new Vector();
            for(int c = 0; c < storeNames.size(); c++){
                // storeNames keeps duplicates, so a name repeated in the list appears repeatedly
                // here too.
                if(dataStore.tableExists(storeNames.elementAt(c).toString())){
                    existingConflictNames.addElement(storeNames.elementAt(c));
                }//if
            }//for

            int cc = existingConflictNames.size();
            if(cc > 0){
                String intro = "";
                // One conflict uses message 207; several use 208 with a comma-joined list, such as
                // "A, B".
                if(cc == 1){
                    intro = Res.bundle.format(207, existingConflictNames.elementAt(0));
                }else{
                    String tempList = "";
                    for(int i = 0; i < existingConflictNames.size(); i++){
                        if(i != 0)
                            tempList += ", ";
                        tempList += existingConflictNames.elementAt(i);
                    }//for
                    intro = Res.bundle.format(208, tempList);
                }//else

                int option = JOptionPane.showConfirmDialog(
                                          this,
                                          DBUtilities.getWrappedText(intro),
                                          Res.bundle.getString(21),
                                          JOptionPane.YES_NO_OPTION,
                                          JOptionPane.QUESTION_MESSAGE);
                if(option == JOptionPane.NO_OPTION)
                    return false;


            }//if

        }//try
        catch(Exception ex){
            DBExceptionHandler.handleException(null, this, ex, true);
            return false;
        }//catch

        return true;

    }


    void showCurrentPage(){
        if(pagePanel != null)
            mainPanel.remove(pagePanel);

        // An index outside 0..1 leaves pagePanel as the page just removed, which is then added
        // back.
        switch(pageIndex){
            case 0: pagePanel = page1; break;
            case 1: pagePanel = page2; break;
        }//switch

        mainPanel.add(pagePanel, BorderLayout.CENTER);
        ((DataStorePumpDialogPage)pagePanel).pageInvoked();

        updateButtons();
        validate();
        repaint();

    }//showCurrentPage

    /**
     * Next needs a following page and at least one selected table. Finish needs at least one
     * import row; a failure reading the count disables it. Default button is Finish if enabled,
     * otherwise Back after the first page and Next on it.
     */
    void updateButtons(){
        backButton.setEnabled(pageIndex > 0);
        nextButton.setEnabled(pageIndex < pageCount - 1 &&
                              getSelectedTableDescs().size() > 0);
        boolean foundimports=false;
        try {
          TableDataSet tds=QueryDataModule.getDataModule().getImportTablesDataSet();
          foundimports=tds.getRowCount()>0;
        } catch (Exception t) { }

        finishButton.setEnabled(foundimports);

        if(foundimports) setDefaultButton(finishButton);
        else setDefaultButton(pageIndex > 0 ? backButton : nextButton);
    }//updateButtons

    void initComponents() throws Exception{
        // Only the store is passed to the pump here; its database is set elsewhere.
        dataStorePump.setDataStore(dataStore);

        mainPanel.setLayout(borderLayout);
        backButton.setText(Res.bundle.getString(210));
        backButton.addActionListener(new DataStorePumpDialogFifthActionForwarder(this));
        nextButton.setText(Res.bundle.getString(211));
        nextButton.addActionListener(new DataStorePumpDialogFourthActionForwarder(this));
        helpButton.setText(Res.bundle.getString(3));
        helpButton.setMnemonic(Res.bundle.getString(4).charAt(0));
        helpButton.addActionListener(new DataStorePumpDialogThirdActionForwarder(this));
        finishButton.setText(Res.bundle.getString(212));
        finishButton.addActionListener(new DataStorePumpDialogSecondActionForwarder(this));
        cancelButton.setText(Res.bundle.getString(2));
        cancelButton.addActionListener(new DataStorePumpDialogFirstActionForwarder(this));

        getContentPane().add(mainPanel);

        mainPanel.add(buttonStrip, BorderLayout.SOUTH);
        buttonStrip.add(backButton, null);
        buttonStrip.add(nextButton, null);
        buttonStrip.add(finishButton, null);
        buttonStrip.add(cancelButton, null);
        buttonStrip.add(helpButton, null);

        // Must come after the buttons exist, since it calls updateButtons.
        showCurrentPage();
    }//initComponents

    public DataStorePump getDataStorePump(){
        return dataStorePump;
    }//getDataStorePump

    public boolean isClickedFinish() { return clickedFinish; }

    public Vector getSelectedTableDescs() { return page1.getSelectedTableDescs(); }

    /**
     * After this, getDataStorePump returns null and page calls fail.
     */
    public void shutdown() {
        dataStore = null;
        dataStorePump = null;
        page1 = null;
        page2 = null;
    }

    public DataStorePumpDialog(Frame owner, DataStore dataStore) {
        super(owner, Res.bundle.getString(209), true);
        dataStorePump = new DataStorePump();
        pageCount = 2;
        pageIndex = 0;
        clickedFinish = false;
        this.dataStore = dataStore;

        this.owner = owner;

        // A setup failure is only printed; the dialog is still created, possibly incomplete.
        try {
            initComponents();
            pack();
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
    }//DataStorePumpDialog
}//DataStorePumpDialog
