/*
 * Main window of the explorer: a menu bar, a toolbar and a status bar around an ExplorerBean whose
 * tree is backed by a MetaDataProvider. Menu and toolbar actions act on the single selected
 * MetaDataTreeNode. updateMenuState keeps item enablement in step with that selection, the open
 * state of a database node and the editing flag. Editing turns on when any of the provider's
 * BeginEditEventFirers reports an edit, and it turns off through apply, cancel, refreshView or the
 * discard prompt. Closing the window or choosing Exit runs that prompt, then tears down the
 * explorer and either ends the VM or disposes the frame.
 */
package com.borland.dbtools.jdbcx;

import com.borland.dbswing.DBUtilities;
import com.borland.dbtools.common.Help;
import com.borland.dbtools.jdbcx.blobviewer.BlobViewer;
import com.borland.dbtools.jdbcx.common.ExplorerBean;
import com.borland.dbtools.jdbcx.dbviewers.BeginEditEvent;
import com.borland.dbtools.jdbcx.dbviewers.BeginEditEventFirer;
import com.borland.dbtools.jdbcx.dbviewers.BeginEditEventListener;
import com.borland.dbtools.jdbcx.dialogs.OptionsDialog;
import com.borland.dbtools.jdbcx.metadata.DatabaseInfo;
import com.borland.dbtools.jdbcx.metadata.MetaDataProvider;
import com.borland.dbtools.jdbcx.metadata.MetaDataTreeNode;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreeSelectionModel;

public class JdbcFrame extends JFrame implements BeginEditEventListener, TreeSelectionListener {
    /**
     * Read only by fileExit_actionPerformed to choose between System.exit and dispose.
     */
    boolean isStandAlone = false;
    JMenuBar menuBar = new JMenuBar();
    JMenu jMenuFile = new JMenu();
    JMenuItem jMenuFileNew = new JMenuItem();
    JMenuItem jMenuFileOpen = new JMenuItem();
    JMenuItem jMenuFileClose = new JMenuItem();
    JMenuItem jMenuFileDelete = new JMenuItem();
    JMenuItem jMenuFileExit = new JMenuItem();
    JMenuItem jMenuFileApply = new JMenuItem();
    JMenuItem jMenuFileCancel = new JMenuItem();
    JMenu jMenuView = new JMenu();
    JCheckBoxMenuItem jCbMenuViewToolbar = new JCheckBoxMenuItem();
    JCheckBoxMenuItem jCbMenuViewStatusBar = new JCheckBoxMenuItem();
    JCheckBoxMenuItem jCbMenuViewBlobExplorer = new JCheckBoxMenuItem();
    JMenuItem jMenuViewRefresh = new JMenuItem();
    JMenuItem jMenuViewOptions = new JMenuItem();
    JMenuItem jMenuHelpContents = new JMenuItem();
    JMenu jMenuHelp = new JMenu();
    JMenuItem jMenuHelpAbout = new JMenuItem();
    BorderLayout mainLayout = new BorderLayout();
    JToolBar jToolBar = new JToolBar();
    JButton jButtonOpen = new JButton();
    JButton jButtonClose = new JButton();
    JButton jButtonDelete = new JButton();
    JButton jButtonApply = new JButton();
    JButton jButtonCancel = new JButton();
    JLabel statusBar = new JLabel();
    ImageIcon imageApply;
    ImageIcon imageClose;
    ImageIcon imageCloseRollover;
    ImageIcon imageClosePressed;
    ImageIcon imageOpen;
    ImageIcon imageOpenRollover;
    ImageIcon imageOpenPressed;
    ImageIcon imageDelete;
    ImageIcon imageDeleteRollover;
    ImageIcon imageDeletePressed;
    ImageIcon imageCancel;
    ImageIcon imageCancelRollover;
    ImageIcon imageCancelPressed;
    ImageIcon imageApplyRollover;
    ImageIcon imageApplyPressed;

    /**
     * The tree view whose selection drives every node action; its model is the explorerModel
     * created in initComponents.
     */
    ExplorerBean explorer = new ExplorerBean();
    MetaDataProvider explorerModel;

    //Construct the frame
    public JdbcFrame() {
        // Enabling window events lets processWindowEvent see WINDOW_CLOSING and WINDOW_OPENED
        // without a registered listener. A failing initComponents is only printed, which leaves a
        // partly built frame.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            initComponents();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True between an editingBegan event and the next apply, cancel, refreshView or discard
     * answer. It alone decides whether the Apply and Cancel items and buttons are enabled.
     */
    boolean editing = false;

    void showHelp(ActionEvent e) {
        Help.invoke(this, 0);
    }

    void showOptions(ActionEvent e) {
        (new OptionsDialog(this)).show();
    }

    /**
     * Asks the selected node to reload itself; nothing happens unless exactly one node is
     * selected.
     */
    void refreshNode(ActionEvent e){
        MetaDataTreeNode node = getSelectedNode();
        if (node != null)
            node.refreshAction();
    }

    void refreshView() {
        // Cleared first so that the updateMenuState call at the end disables Apply and Cancel.
        editing = false;
        MetaDataTreeNode retval = null;
        if((retval = getSelectedNode()) != null){
            // nodeChanged makes the tree redraw the node, and then the provider reloads its view
            // for the tab currently shown.
            explorer.getExplorerModel().getTreeModel().nodeChanged(retval);
            explorerModel.refreshComponent(retval,explorer.getCurrentTabIndex());
        }
        updateMenuState(retval);
    }

    void cancelEditAction(ActionEvent e) {
        cancelAction(e);
    }

    void applyEditAction(ActionEvent e) {
        applyAction(e);
    }

    void closeSelectedTreeNode(ActionEvent event) {
        closeNode(event);
    }

    void openSelectedNode(ActionEvent e) {
        openNode(e);
    }

    void deleteSelectedNode(ActionEvent e) {
        deleteNode(e);
    }


    // ============================================
    // Per menu & button action methods
    // ============================================

    void deleteNode(ActionEvent e) {
        MetaDataTreeNode retval = getSelectedNode();
        if (retval != null)
            retval.deleteAction(true);
    }

    void cancelAction(ActionEvent e){
        // Both this and applyAction finish with refreshView, which clears editing and recomputes
        // the menus.
        explorerModel.cancelAction();
        refreshView();
    }

    void applyAction(ActionEvent e){
        explorerModel.applyAction();
        refreshView();
    }

    void newNode(ActionEvent e) {
        MetaDataTreeNode retval = getSelectedNode();
        if (retval != null)
            retval.newAction();
    }

    void closeNode(ActionEvent e) {
        MetaDataTreeNode retval = getSelectedNode();
        if (retval != null) {
            retval.closeAction();
            // Menus are recomputed because opening or closing flips which of the Open and Close
            // controls is enabled.
            updateMenuState(retval);
        }
    }

    void openNode(ActionEvent e) {
        MetaDataTreeNode retval = getSelectedNode();
        if (retval != null) {
            retval.openAction();
            updateMenuState(retval);
        }
    }

    /**
     * Returns null for zero or several selected nodes. The tree is put in single selection in
     * initComponents, so in practice the result is null or the one selected node. The cast assumes
     * every tree node is a MetaDataTreeNode.
     */
    MetaDataTreeNode getSelectedNode(){
        MetaDataTreeNode retval = null;
        TreeNode[] selNodes = explorer.getSelectedNodes();
        if(selNodes!=null && selNodes.length==1){
            retval = (MetaDataTreeNode)selNodes[0];
        }
        return retval;
    }

    BlobViewer blobViewer;

    public BlobViewer getBlobViewer(){
        return blobViewer;
    }

    void toggleBlobViewer(ActionEvent e){
        // Does nothing when no blob viewer was created.
        if(blobViewer != null)
        {
            blobViewer.setVisible(!blobViewer.isVisible());
        }
    }

    void toggleStatusBar(ActionEvent e) {
        // Visibility and membership in the content pane change together, and validate lays the
        // pane out again so the center area takes over or gives back the space.
        statusBar.setVisible(!statusBar.isVisible());
        if(statusBar.isVisible()){
            getContentPane().add(statusBar, BorderLayout.SOUTH);
        }
        else{
            getContentPane().remove(statusBar);
        }
        validate();
    }

    void toggleToolBar(ActionEvent e) {
        jToolBar.setVisible(!jToolBar.isVisible());
        if(jToolBar.isVisible()){
            getContentPane().add(jToolBar, BorderLayout.NORTH);
        }
        else{
            getContentPane().remove(jToolBar);
        }
        validate();
    }

    /**
     * A null or non-database node disables every node action. For a database node, jMenuFileOpen
     * and jButtonOpen are enabled only while it is closed, and jMenuFileClose and jButtonClose
     * only while it is open.
     */
    void updateMenuState(MetaDataTreeNode node){        
        if(node!=null && node.isDatabaseNode()){
            DatabaseInfo di = (DatabaseInfo)node.getUserObject();
            jMenuFileNew.setEnabled(true);
            jMenuFileOpen.setEnabled(!di.isOpen());
            jMenuFileClose.setEnabled(di.isOpen());
            jMenuFileDelete.setEnabled(true);
            jButtonDelete.setEnabled(true);
            jButtonOpen.setEnabled(!di.isOpen());
            jButtonClose.setEnabled(di.isOpen());
        }
        else{
            jMenuFileNew.setEnabled(false);
            jMenuFileOpen.setEnabled(false);
            jMenuFileClose.setEnabled(false);
            jMenuFileDelete.setEnabled(false);
            jButtonDelete.setEnabled(false);
            jButtonOpen.setEnabled(false);
            jButtonClose.setEnabled(false);
        }
        // A URL node fails the database test above, which disabled New, so New is turned back on
        // here.
        if(node!=null && node.isUrlNode()){
            jMenuFileNew.setEnabled(true);
        }        
        // Apply and Cancel follow only the editing flag, so they stay enabled while editing even
        // when no node is selected.
        jButtonApply.setEnabled(editing);
        jButtonCancel.setEnabled(editing);
        jMenuFileApply.setEnabled(editing);
        jMenuFileCancel.setEnabled(editing);
    }

    void uncheckOptions(){
        jCbMenuViewBlobExplorer.setSelected(false);
    }

    /**
     * Returns true when nothing is pending or the user chose Yes (apply) or No (discard). Cancel,
     * or closing the prompt (handled by default), leaves editing true and returns false so the
     * caller stops.
     */
    boolean confirmDiscardChanges(){
        if(editing){ // Asks whether pending edits should be applied or discarded
            int choice = JOptionPane.showConfirmDialog(this, DBUtilities.getWrappedText(Res.bundle.getString(44)), Res.bundle.getString(45), JOptionPane.YES_NO_CANCEL_OPTION);
            switch(choice){
                case JOptionPane.YES_OPTION:
                    explorerModel.applyAction();
                    editing=false;
                    break;
                case JOptionPane.NO_OPTION:
                    explorerModel.cancelAction();
                    editing = false;
                    break;
                case JOptionPane.CANCEL_OPTION:
                    break;
                default:
                    break;
            }
        }
        return !editing;
    }

    /**
     * Shows message 41 when no databases are configured, and message 43 when the only one is an
     * incomplete tutorial database; in any other case nothing is shown.
     */
    void showNoDatabaseMessage(){
        DatabaseInfo [] dbs = explorer.getDatabases();
        int numDbs = dbs.length;
        if(numDbs==0)
            JOptionPane.showMessageDialog(this, DBUtilities.getWrappedText(Res.bundle.getString(41)), Res.bundle.getString(42), JOptionPane.INFORMATION_MESSAGE);
        else if(numDbs==1 && DatabaseInfo.isIncompleteDatabaseTutorial(dbs[0])){
            JOptionPane.showMessageDialog(this, DBUtilities.getWrappedText(Res.bundle.getString(43)), Res.bundle.getString(42), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    protected void finalize() {}

    //Overridden so we can exit when window is closed
    protected void processWindowEvent(WindowEvent e) {
        if(e.getID() == WindowEvent.WINDOW_CLOSING) {
            // Returning before super.processWindowEvent skips the frame's default close handling,
            // so the window stays open when the user cancels. The check inside
            // fileExit_actionPerformed then does not prompt again, because editing is already
            // false.
            if(!confirmDiscardChanges())
                return;
            fileExit_actionPerformed(null);
        }
        else if(e.getID() == WindowEvent.WINDOW_OPENED){
            // Runs once the window is first shown, so the message appears over the visible frame.
            showNoDatabaseMessage();
        }
        super.processWindowEvent(e);
    }

    //When set, exiting the frame also exits the VM
    public void setStandAlone(boolean b){
        isStandAlone = b;
    }

    public void helpAbout_actionPerformed(ActionEvent e) {
        JdbcFrame_AboutBox dlg = new JdbcFrame_AboutBox(this);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocation();
        // Centers the dialog over the frame. Example: a 300x150 dialog over a 768x614 frame at
        // (256, 205) goes to (256+234, 205+232) = (490, 437).
        dlg.setLocation(loc.x + (frmSize.width - dlgSize.width) / 2, loc.y + (frmSize.height - dlgSize.height) / 2);
        dlg.setModal(true);
        // The dialog is modal, so this call blocks until it is disposed.
        dlg.show();
    }

    //File | Exit action performed
    public void fileExit_actionPerformed(ActionEvent e) {
        // Goes on only when pending edits were applied or discarded; Cancel leaves the frame as it
        // was.
        if(confirmDiscardChanges()){
            // Relies on the blob viewer created in initComponents.
            blobViewer.getFrame().dispose();
            // The listener is removed before shutDown so that later tree changes no longer reach
            // valueChanged, which uses explorer and statusBar.
            explorer.getTree().removeTreeSelectionListener(this);
            explorer.shutDown();
            explorerModel = null; 
            // System.exit ends the VM here, so the clearing below runs only for a frame that is
            // not standalone.
            if(isStandAlone)
                System.exit(0);
            else
                this.dispose();

            // Drops the references to every component and icon; after this the frame cannot be
            // shown or used again.
            setJMenuBar(null);
            jToolBar.removeAll();
            jToolBar = null;
            jButtonOpen = null;
            jButtonClose = null;
            jButtonDelete = null;
            jButtonApply = null;
            jButtonCancel = null;
            imageApply = null;
            imageClose = null;
            imageCloseRollover = null;
            imageClosePressed = null;
            imageOpen = null;
            imageOpenRollover = null;
            imageOpenPressed = null;
            imageDelete = null;
            imageDeleteRollover = null;
            imageDeletePressed = null;
            imageCancel = null;
            imageCancelRollover = null;
            imageCancelPressed = null;
            imageApplyRollover = null;
            imageApplyPressed = null;
            statusBar = null;
            explorer = null;
            explorerModel = null;
            menuBar.removeAll();
            menuBar = null;
            jMenuFile.removeAll();
            jMenuFile =null;
            jMenuFileNew = null;
            jMenuFileOpen = null;
            jMenuFileClose = null;
            jMenuFileDelete = null;
            jMenuFileExit.removeAll();
            jMenuFileExit = null;
            jMenuFileApply = null;
            jMenuFileCancel = null;
            jMenuView.removeAll();
            jMenuView = null;
            jCbMenuViewToolbar = null;
            jCbMenuViewStatusBar = null;
            jCbMenuViewBlobExplorer = null;
            jMenuViewRefresh = null;
            jMenuViewOptions = null;
            jMenuHelpContents = null;
            jMenuHelp.removeAll();
            jMenuHelp = null;
            jMenuHelpAbout = null;
            blobViewer = null;
            getContentPane().removeAll();
            getContentPane().setLayout(null);
            removeAll();
        }
    }

    // TreeSelectionListener ================================================================

    public void valueChanged(TreeSelectionEvent e) {
        // A null node is passed on as well: updateMenuState then disables the node actions, and
        // the provider supplies the status text for it.
        MetaDataTreeNode node = getSelectedNode();
        updateMenuState(node);
        //...display explanation...
        statusBar.setText(explorer.getExplorerModel().getStatusbarMessage(node));
    }


    // BeginEditEventListener ========================================================

    public void editingBegan(BeginEditEvent beginEditEvent) {
        MetaDataTreeNode node = getSelectedNode();
        if (node != null) {
            // Redraws the edited node; setting editing afterwards lets updateMenuState enable
            // Apply and Cancel.
            explorer.getExplorerModel().getTreeModel().nodeChanged(node);
        }
        editing = true;
        updateMenuState(node);
    }

    public void setFocusToTree(){
        explorer.getTree().requestFocus();
    }

    public void setEnableHelp(boolean enable){
        // jMenuHelpContents is the first item added to the Help menu.
        jMenuHelpContents.setEnabled(enable);
    }

    //Component initialization
    private void initComponents() throws Exception {
        // The blob viewer is created hidden at startup; toggleBlobViewer later only flips its
        // visibility.
        blobViewer = BlobViewer.invokeBlobViewer(null,null,null);
        blobViewer.setVisible(false);
        blobViewer.getFrame().addWindowListener(new FrameWindowCloseListener(this));

        imageDelete = loadIcon("delete.gif");
        imageDeletePressed = loadIcon("deletePressed.gif");
        imageDeleteRollover = loadIcon("deleteRollover.gif");

        imageApply = loadIcon("apply.gif");
        imageApplyPressed = loadIcon("applyPressed.gif");
        imageApplyRollover = loadIcon("applyRollover.gif");

        imageCancel = loadIcon("cancel.gif");
        imageCancelPressed = loadIcon("cancelPressed.gif");
        imageCancelRollover = loadIcon("cancelRollover.gif");

        imageOpen = loadIcon("open.gif");
        imageOpenPressed = loadIcon("openPressed.gif");
        imageOpenRollover = loadIcon("openRollover.gif");

        imageClose = loadIcon("close.gif");
        imageClosePressed = loadIcon("closePressed.gif");
        imageCloseRollover = loadIcon("closeRollover.gif");

        this.getContentPane().setLayout(mainLayout);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Starts at three fifths of the screen in each direction. Example: 768x614 on a 1280x1024
        // screen, since 3072/5 is truncated to 614.
        setSize(screenSize.width*3/5, screenSize.height*3/5);
        setTitle(Res.bundle.getString(6));
        // A single space instead of empty text gives the label a nonzero preferred height, so the
        // status strip shows before any message arrives.
        statusBar.setText(" ");

        // Each label comes from Res.bundle by index, and its mnemonic is the first character of
        // the next entry. The toolbar tooltips below reuse the same entries as the matching File
        // items.
        jMenuFileOpen.setText(Res.bundle.getString(7));
        jMenuFileOpen.setMnemonic(Res.bundle.getString(8).charAt(0));
        jMenuFileOpen.addActionListener(new StatusbarActionListener(this));
        jMenuFileNew.setText(Res.bundle.getString(9));
        jMenuFileNew.setMnemonic(Res.bundle.getString(10).charAt(0));
        jMenuFileNew.addActionListener(new ViewActionListener(this));      
        
        jMenuFileApply.setText(Res.bundle.getString(11));
        jMenuFileApply.setMnemonic(Res.bundle.getString(12).charAt(0));
        jMenuFileApply.addActionListener(new DeleteActionListener(this));        
        jMenuFileCancel.setText(Res.bundle.getString(13));
        jMenuFileCancel.setMnemonic(Res.bundle.getString(14).charAt(0));
        jMenuFileCancel.addActionListener(new CloseActionListener(this));
        jMenuFileClose.setText(Res.bundle.getString(15));
        jMenuFileClose.setMnemonic(Res.bundle.getString(16).charAt(0));
        jMenuFileClose.addActionListener(new CancelActionListener(this));
        jMenuFileDelete.setText(Res.bundle.getString(17));
        jMenuFileDelete.setMnemonic(Res.bundle.getString(18).charAt(0));
        jMenuFileDelete.addActionListener(new ApplyActionListener(this));
        jMenuView.setText(Res.bundle.getString(19));
        jMenuView.setMnemonic(Res.bundle.getString(20).charAt(0));

        jCbMenuViewToolbar.setText(Res.bundle.getString(21));
        jCbMenuViewToolbar.setMnemonic(Res.bundle.getString(22).charAt(0));
        jCbMenuViewToolbar.addActionListener(new NewActionListener(this));
        // The check boxes start in step with the current visibility of the toolbar and the status
        // bar.
        jCbMenuViewToolbar.setSelected(jToolBar.isVisible());

        jCbMenuViewStatusBar.setText(Res.bundle.getString(23));
        jCbMenuViewStatusBar.setMnemonic(Res.bundle.getString(24).charAt(0));
        jCbMenuViewStatusBar.setSelected(statusBar.isVisible());
        jCbMenuViewStatusBar.addActionListener(new OpenActionListener(this));
        jCbMenuViewBlobExplorer.setText(Res.bundle.getString(25));
        jCbMenuViewBlobExplorer.setMnemonic(Res.bundle.getString(26).charAt(0));
        jCbMenuViewBlobExplorer.setSelected(false);
        jCbMenuViewBlobExplorer.addActionListener(new SaveActionListener(this));
        jMenuViewRefresh.setText(Res.bundle.getString(27));
        jMenuViewRefresh.setMnemonic(Res.bundle.getString(28).charAt(0));
        jMenuViewRefresh.addActionListener(new AboutActionListener(this));
        jMenuViewOptions.setText(Res.bundle.getString(29));
        jMenuViewOptions.setMnemonic(Res.bundle.getString(30).charAt(0));
        jMenuViewOptions.addActionListener(new HelpActionListener(this));
        jMenuHelpContents.setText(Res.bundle.getString(31));
        jMenuHelpContents.setMnemonic(Res.bundle.getString(32).charAt(0));
        jMenuFile.setText(Res.bundle.getString(33));
        jMenuFile.setMnemonic(Res.bundle.getString(34).charAt(0));
        jMenuFileExit.setText(Res.bundle.getString(35));
        jMenuFileExit.setMnemonic(Res.bundle.getString(36).charAt(0));
        jMenuFileExit.addActionListener(new FileExitActionListener(this));
        jMenuHelp.setText(Res.bundle.getString(37));
        jMenuHelp.setMnemonic(Res.bundle.getString(38).charAt(0));
        jMenuHelpAbout.setText(Res.bundle.getString(39));
        jMenuHelpAbout.setMnemonic(Res.bundle.getString(40).charAt(0));
        jMenuHelpAbout.addActionListener(new HelpAboutActionListener(this));

        //Toolbar Buttons
        jButtonOpen.setBorderPainted(false);
        jButtonOpen.setToolTipText(Res.bundle.getString(7));
        jButtonOpen.setFocusPainted(false);
        jButtonOpen.addActionListener(new ExitActionListener(this));
        jButtonClose.setBorderPainted(false);
        jButtonClose.setToolTipText(Res.bundle.getString(15));
        jButtonClose.setFocusPainted(false);
        jButtonClose.addActionListener(new ContentsActionListener(this));
        jButtonDelete.setBorderPainted(false);
        jButtonDelete.setToolTipText(Res.bundle.getString(17));
        jButtonDelete.setFocusPainted(false);
        jButtonDelete.addActionListener(new OptionsActionListener(this));
        jButtonApply.setBorderPainted(false);
        jButtonApply.setToolTipText(Res.bundle.getString(11));
        jButtonApply.setFocusPainted(false);
        jButtonApply.addActionListener(new RefreshActionListener(this));
        jButtonCancel.setBorderPainted(false);
        jButtonCancel.setToolTipText(Res.bundle.getString(13));
        jButtonCancel.setFocusPainted(false);
        jButtonCancel.addActionListener(new BlobExplorerActionListener(this));

        jButtonDelete.setIcon(imageDelete);
        jButtonDelete.setPressedIcon(imageDeletePressed);
        jButtonDelete.setRolloverIcon(imageDeleteRollover);       

        jButtonApply.setIcon(imageApply);
        jButtonApply.setPressedIcon(imageApplyPressed);
        jButtonApply.setRolloverIcon(imageApplyRollover);

        jButtonCancel.setIcon(imageCancel);
        jButtonCancel.setPressedIcon(imageCancelPressed);
        jButtonCancel.setRolloverIcon(imageCancelRollover);
       
        jButtonOpen.setIcon(imageOpen);
        jButtonOpen.setPressedIcon(imageOpenPressed);
        jButtonOpen.setRolloverIcon(imageOpenRollover);

        jButtonClose.setIcon(imageClose);
        jButtonClose.setPressedIcon(imageClosePressed);
        jButtonClose.setRolloverIcon(imageCloseRollover);       

        // The toolbar order is Open, Close, Delete, Cancel, Apply, which differs from the File
        // menu order built next.
        jToolBar.add(jButtonOpen);
        jToolBar.add(jButtonClose);
        jToolBar.add(jButtonDelete);
        jToolBar.add(jButtonCancel);
        jToolBar.add(jButtonApply);

        jMenuFile.add(jMenuFileNew);
        jMenuFile.add(jMenuFileOpen);
        jMenuFile.add(jMenuFileClose);
        jMenuFile.addSeparator();
        jMenuFile.add(jMenuFileApply);
        jMenuFile.add(jMenuFileCancel);

        jMenuFile.add(jMenuFileDelete);
        jMenuFile.addSeparator();
        jMenuFile.add(jMenuFileExit);
        jMenuHelp.add(jMenuHelpContents);
        jMenuHelp.addSeparator();
        jMenuHelp.add(jMenuHelpAbout);

        menuBar.add(jMenuFile);
        menuBar.add(jMenuView);
        menuBar.add(jMenuHelp);
        this.setJMenuBar(menuBar);
        getContentPane().add(jToolBar, BorderLayout.NORTH);
        getContentPane().add(statusBar, BorderLayout.SOUTH);

        // Loaded from the image folder beside this class, the same way loadIcon resolves its
        // paths.
        java.net.URL url = getClass().getResource("image/icon.gif");
        setIconImage(new ImageIcon(url).getImage());
        
        getContentPane().add(explorer, BorderLayout.CENTER);
        // The provider must exist before it is handed to the explorer and before its edit sources
        // can be wired to this frame. Every firer it returns reports to editingBegan.
        explorerModel=new MetaDataProvider(explorer,1);
        jMenuHelpContents.addActionListener(new ToolbarActionListener(this));
        explorer.setExplorerModel(explorerModel);
        BeginEditEventFirer firers[] = explorerModel.getBeginEditEventFirers();
        for(int i=0; i<firers.length; i++){
            firers[i].addBeginEditEventListener(this);
        }        
        jMenuView.add(jCbMenuViewToolbar);
        jMenuView.add(jCbMenuViewStatusBar);
        jMenuView.add(jCbMenuViewBlobExplorer);
        jMenuView.addSeparator();
        jMenuView.add(jMenuViewRefresh);
        jMenuView.addSeparator();
        jMenuView.add(jMenuViewOptions);
        explorer.getTree().addTreeSelectionListener(this);
        // Single selection matches getSelectedNode, which acts only when exactly one node is
        // selected.
        explorer.getTree().getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // With no node and editing false, every node action and Apply/Cancel start disabled.
        updateMenuState((MetaDataTreeNode)null);
        jToolBar.setFloatable(false);
    }

    ImageIcon loadIcon(String relativeFile) {
         // getResource resolves the name relative to this class's package, under image/.
         return   new ImageIcon(this.getClass().getResource("image/" + relativeFile));
    }
}
