package com.borland.dbtools.jdbcx.dialogs;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JFileChooser;

/**
 * Builder that picks a file with a file chooser and turns its path into an InterBase URL.
 */
public class InterbaseDialog implements UrlBuilder{
    String url;
    boolean ok;
    Frame parentFrame=null;
    Dialog parentDialog=null;
    public boolean isAvailable() {
        return true;
    }

    public void show() {
        ok=false;
        JFileChooser chooser =  new JFileChooser();
        chooser.setFileSelectionMode(chooser.FILES_ONLY);
        GdbFileFilter filter=new GdbFileFilter();
        chooser.addChoosableFileFilter(filter);
        chooser.setFileFilter(filter);
        int result=JFileChooser.CANCEL_OPTION;
        if (parentDialog!=null) {
            result=chooser.showOpenDialog(parentDialog);
        } else if (parentFrame!=null) {
            result=chooser.showOpenDialog(parentFrame);
        }
        if (result==JFileChooser.APPROVE_OPTION ) {
            String fileToLoad=chooser.getSelectedFile().toString();
            if (fileToLoad!=null && fileToLoad.length()>0) {
                url="jdbc:interbase://localhost/"+fileToLoad;
                ok=true;
            }
        }
    }
    public boolean isOK() {
        return ok;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url=url;
    }
    public void setFrame(Frame frame) {
        parentFrame=frame;
    }
    public void setDialog(Dialog dialog) {
        parentDialog=dialog;
    }
    public InterbaseDialog() {
        parentFrame=null;
        ok=false;
        url="";
    }
}
