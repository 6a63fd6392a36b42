package com.borland.dbtools.common;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.Keymap;

/**
 * This subclass of JDialog adds functionality for centering
 * the dialog on the screen and maintaining reference to a
 * "default" button.
 */
public class DefaultDialog extends JDialog {

  static boolean getExplicitFlag(DefaultDialog dlg) {
    return dlg.explicitFlag;
  }

  /**
   * Override the <code>show</code> method so that it centers the
   * dialog on the screen before displaying it.
   */
  public void show() {
    if(autoCenter){
      centerOnScreen();
    }
    super.show();
  }

  /**
   * This method searches up through a components parents to find the
   * first window and returns the nearest Frame among it and its owners.
   */
  public static Frame findFrame(Component child) {

    // This stops at the first Window ancestor and then walks its owner chain. It returns null when
    // the child is null or no Frame is found.
    Component component = child;
    while (component != null) {
      if (component instanceof Window) {
        Window temp = (Window) component;
        while (temp != null) {
          if (temp instanceof Frame) {
            return (Frame) temp;
          }
          temp = (Window) temp.getOwner();
        }
        return null;
      }
      component = component.getParent();
    }
    return null;
  }

  /**
   * Displays modal dialog containing specified panel containing "OK",
   * "Cancel" and "Help" buttons. If DialogValidator is passed, callback
   * is made on validate() before allowing "OK"
   * The current owner of the component is determined and used as the parent of this dialog.
   * @param parent The component requesting this dialog.
   * @param component The content to be displayed in the dialog.
   * @param validator An interface that is used to validate the values of the <code>component</code>
   * @return true if "OK" button was pressed (and validation passed, if one
   *         was provided) false otherwise.
   */
  public static boolean showModalDialog(Component parent,
                                        String title,
                                        JComponent component,
                                        DialogValidator validator) {
    // The dialog is owned by the nearest Frame, or by none.
    DefaultDialog dlg = new DefaultDialog(findFrame(parent), title, true);
    // This is a one-element array so the listener can write the result back; that value is
    // returned below.
    boolean[] cancelled = {
        false
    };
    JButton buttonOK = new JButton("OK");
    JButton buttonCancel = new JButton("Cancel");
    JButton buttonHelp = new JButton("Help");

    DialogButtonListener dlger = new DialogButtonListener(buttonOK, validator,
        cancelled, dlg);

    buttonHelp.setMnemonic('h');

    dlg.getContentPane().setLayout(new GridBagLayout());
    // The content spans all three columns and takes all extra space. The OK column's weight with
    // the EAST anchor pushes the buttons right.
    dlg.getContentPane().add(component,
                             new GridBagConstraints(0, 0, 3, 1, 1, 1,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.BOTH,
                                                    new Insets(0, 0, 0, 0),
                                                    0, 0));
    dlg.getContentPane().add(buttonOK,
                             new GridBagConstraints(0, 1, 1, 1, 1, 0,
                                                    GridBagConstraints.EAST,
                                                    GridBagConstraints.NONE,
                                                    new Insets(0, 8, 8, 8),
                                                    0, 0));
    dlg.getContentPane().add(buttonCancel,
                             new GridBagConstraints(1, 1, 1, 1, 0, 0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.NONE,
                                                    new Insets(0, 0, 8, 8),
                                                    0, 0));
    dlg.getContentPane().add(buttonHelp,
                             new GridBagConstraints(2, 1, 1, 1, 0, 0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.NONE,
                                                    new Insets(0, 0, 8, 8),
                                                    0, 0));
    buttonCancel.addActionListener(dlger);
    buttonOK.addActionListener(dlger);
    dlg.setDefaultButton(buttonOK);
    dlg.setCancelButton(buttonCancel);
    dlg.setHelpButton(buttonHelp);

    // The dialog is packed first so that centering in show() uses its final size.
    dlg.pack();
    dlg.setVisible(true);
    // Because the dialog is modal, setVisible blocks until it is hidden, so it is disposed only
    // afterwards.
    dlg.dispose();

    return cancelled[0];
  }

  /**
   * Displays modal dialog containing specified panel containing "OK",
   * "Cancel" and "Help" buttons.
   * The current owner of the component is determined and used as the parent of this dialog.
   * If the specified component implements DialogValidator interface,
   * callback is made on validate() before allowing "OK"
   * @param parent The component requesting this dialog.
   * @param component The content to be displayed in the dialog.
   * @return true if "OK" button was pressed (and validation passed, if one
   *         was provided) false otherwise.
   */
  public static boolean showModalDialog(Component parent,
                                        String title,
                                        JComponent component) {
    // The component then serves as its own validator.
    if (component instanceof DialogValidator) {
      return showModalDialog(parent, title, component, (DialogValidator)component);
    }
    else {
      return showModalDialog(parent, title, component, null);
    }
  }

  public void setHelpButton(JButton helpButton) {
    // F1 anywhere in the focused window clicks the help button.
    ButtonLink alink = new ButtonLink(null, helpButton);
    this.getRootPane().registerKeyboardAction(alink, KeyStroke.getKeyStroke(
        KeyEvent.VK_F1, 0),
                                              JComponent.
                                              WHEN_IN_FOCUSED_WINDOW);
  }

  public void setCancelButton(JButton cancelButton) {
    // ESCAPE anywhere in the focused window clicks the cancel button.
    ButtonLink alink = new ButtonLink(null, cancelButton);
    this.getRootPane().registerKeyboardAction(alink, KeyStroke.getKeyStroke(
        KeyEvent.VK_ESCAPE,
        0),
                                              JComponent.
                                              WHEN_IN_FOCUSED_WINDOW);
  }

  /**
   * The recursive walk makes every nested button non-default-capable, so only the chosen button
   * can be default.
   */
  private void disableDefaultButtons(Container container) {
    Component[] components = container.getComponents();
    if (components != null) {
      for (int i = 0; i < components.length; i++) {
        if (components[i] instanceof JButton) {
          ( (JButton) components[i]).setDefaultCapable(false);
        }
        if (components[i] instanceof Container) {
          disableDefaultButtons( (Container) components[i]);
        }
      }
    }

  }

  /**
   * Sets the given button as the default button of the dialog.
   * @param defaultButton
   */
  public void setDefaultButton(JButton defaultButton) {
    // With null, every button loses default capability and the root pane's default button is left
    // as it was.
    disableDefaultButtons(this);
    if (defaultButton != null) {
      defaultButton.setDefaultCapable(true);
      this.getRootPane().setDefaultButton(defaultButton);
    }
    // Remove the ENTER key binding from the shared text field keymap.
    JTextField textField = new JTextField();
    Keymap map = textField.getKeymap();
    map.removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
  }

  public void centerOnScreen() {
    // Example: a 1024x768 screen and a 400x300 dialog give the location (312, 234).
    Rectangle rc = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
    Dimension size = getSize();
    setLocation(rc.x + (rc.width - size.width) / 2,
                rc.y + (rc.height - size.height) / 2);
  }

  protected JRootPane createRootPane() {
    return new ResizableRootPane(this);
  }

  private boolean autoCenter = true;
  /**
   * Specifies whether this dialog should be automatically centred on the screen.
   * @param value boolean
   */
  public void setAutoCenter(boolean value){
    autoCenter = value;
  }

  /**
   * Returns whether this dialog should be automatically centred on the screen.
   * @return boolean
   */
  public boolean isAutoCenter(){
    return autoCenter;
  }

  // flag given to the constructor, read through getExplicitFlag
  private boolean explicitFlag = true;

  public DefaultDialog(Component parent, String title, boolean modalFlag,
                       boolean enterKeyDefaultFlagsIn) {
    super(findFrame(parent), title, modalFlag);

    explicitFlag = enterKeyDefaultFlagsIn;
  }

  public DefaultDialog(Component parent, String title, boolean modalFlag) {
    // The flag defaults to true.
    this(parent, title, modalFlag, true);
  }

  static class ButtonLink
    implements ActionListener {

    JButton button;

    public void actionPerformed(ActionEvent e) {
      // doClick fires the button's listeners just as a mouse press would.
      button.doClick();
    }

    /**
     * The dialog argument is ignored; only the button is kept.
     */
    protected ButtonLink(DefaultDialog dialog, JButton button) {
      this.button = button;
    }

  } // end class ButtonLink
}
