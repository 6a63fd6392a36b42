/*
 * Implements UrlBuilder by opening a DataStoreUrlDialog2 seeded with the current url, over the
 * parent dialog if one is set, otherwise over the parent frame. After show, isOK and getUrl report
 * the outcome. An accepted sub-dialog supplies the new url and a cancelled one leaves an empty
 * string. With no parent set, nothing opens, ok is false and url keeps its previous value.
 */
package com.borland.dbtools.jdbcx.dialogs;

import java.awt.Dialog;
import java.awt.Frame;

public class DataStoreUrlDialog implements UrlBuilder{
    String url;
    boolean ok;
    DataStoreUrlDialog2 subDialog;
    Frame parentFrame=null;
    Dialog parentDialog=null;
    public boolean isAvailable() {
        return true;
    }
    public void show() {
        ok=true;
        if (parentDialog!=null) {
            subDialog=new DataStoreUrlDialog2(parentDialog, getUrl());
            subDialog.setLocationRelativeTo(parentDialog);
        } else if (parentFrame!=null) {
            subDialog=new DataStoreUrlDialog2(parentFrame, getUrl());
            subDialog.setLocationRelativeTo(parentFrame);
        } else {
            ok=false;
        }
        if (ok) {
            subDialog.show();
            ok=subDialog.isOk();
            url=ok? subDialog.getUrl() : "";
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
    public DataStoreUrlDialog() {
        parentFrame=null;
        ok=false;
        url="";
    }
}
