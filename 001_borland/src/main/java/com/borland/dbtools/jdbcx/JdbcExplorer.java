/*
 * Starts the explorer as a standalone program. main parses the command-line options into the
 * static look-and-feel and help-base fields and applies them. It then builds a JdbcExplorer, whose
 * constructor creates the JdbcFrame, enables help only for an existing help directory, marks the
 * frame to end the VM on exit, and shows it centered. An invalid option prints the usage text and
 * exits instead.
 */
package com.borland.dbtools.jdbcx;

import com.borland.dbswing.DBExceptionHandler;
import com.borland.dbswing.IntlSwingSupport;
import com.borland.dbtools.common.Help;
import com.borland.primetime.help.viewer.HelpSystem;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.UIManager;

public class JdbcExplorer {
    /**
     * Defaults to the platform's system look and feel; -ui= may replace it with one of three fixed
     * class names.
     */
    private static String lookAndFeelName = UIManager.getSystemLookAndFeelClassName();
    /**
     * Set by -h=; it stays null when the option is absent or the help system classes cannot be
     * loaded.
     */
    private static String helpBase = null;
    JdbcFrame frame;

    /**
     * When true, show() packs the frame to its preferred size instead of keeping the size the
     * frame gave itself.
     */
    static boolean packOnShow = false;

    public static void main(String[] argc){      
          
        if(!parseArguments(argc)){
            printUsage(); System.exit(0);            
	    } else {
		    try {
		        IntlSwingSupport support = new IntlSwingSupport();
	            UIManager.setLookAndFeel(lookAndFeelName);
		        try {
			        // A NoClassDefFoundError here means the help classes are absent, so helpBase
			        // is cleared and help stays disabled.
			        HelpSystem.setDefaultHelpBase(helpBase);
		        }catch(NoClassDefFoundError ee){helpBase=null;}
		        JdbcExplorer explorer = new JdbcExplorer();
		        
		        boolean enableHelp=false;
		        if(helpBase!=null && helpBase.length()>0){
			        File f = new File(helpBase);
			        enableHelp=f.isDirectory() && f.exists();
		        }
		        explorer.setEnableHelp(enableHelp);
		        explorer.setShutDownOnExit(true);
	            explorer.show();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
    }

    private static void printUsage(){
        System.out.println(Res.bundle.getString(5));
    }


    /**
     * Returns false, which makes main print usage, for an argument not starting with - or /, a
     * bare - or /, an unknown -ui= value, or -?. An empty argument throws in charAt and is caught
     * as false. Unrecognized options are skipped. Example: -ui=metal strips to ui=metal, leaving
     * metal and selecting the Metal class.
     */
    private static boolean parseArguments(String[] argv) {
        try {
            for(int i = 0;i<argv.length;i++) {
                String s = argv[i];
                char ch = s.charAt(0);
                // first char has to be - or /
                if(ch!='-' && ch!='/')
                    return false;
                // has to be more than 1 char
                if(s.length()<=1)
                    return false;
                String sub = s.substring(1);
                if(sub.startsWith("ui=")){
                    if(sub.length()<=2)
                        return false;
                    String lfName = sub.substring(3);
                    if(lfName.equals("windows"))
                        lookAndFeelName = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
                    else if(lfName.equals("motif"))
                        lookAndFeelName = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
                    else if(lfName.equals("metal"))
                        lookAndFeelName = "javax.swing.plaf.metal.MetalLookAndFeel";
                    else
                        return false;
                }
                else if(sub.startsWith("h=")){
                    if(sub.length()<=2)
                        return false;
                    helpBase = sub.substring(2);
                }
                else if(sub.startsWith("?")){
                    return false;
                }
            }
        } catch(Exception ee){
            return false;
        }
        return true;

    }

    /**Centers the application window on the screen and shows it.*/
    public void show(){
        if(packOnShow)
            frame.pack();
        else
            frame.validate();

        // The clamped size only feeds the position; the frame is not resized. Example: a 768x614
        // frame on a 1280x1024 screen is placed at (256, 205).
        Dimension dscreen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dframe = frame.getSize();
        if (dframe.height > dscreen.height ) {
            dframe.height = dscreen.height;
        }
        if (dframe.width > dscreen.width ) {
            dframe.width = dscreen.width;
        }
        frame.setLocation((dscreen.width - dframe.width) / 2, (dscreen.height - dframe.height) / 2);
        frame.setVisible(true);
        frame.explorer.selectNthUrl(0);
        frame.setFocusToTree();
    }

    public void setEnableHelp(boolean e){
        Help.setEnableHelp(e);
    }

    public void setShutDownOnExit(boolean shutDown){
        frame.setStandAlone(shutDown);
    }

      public JdbcExplorer() {
        // Exit through the shared exception handler is turned off before the frame is built.
        DBExceptionHandler.getInstance().setAllowExit(false);
        frame = new JdbcFrame();
      }
}
