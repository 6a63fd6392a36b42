/*
 * Passes each key-typed event to the about box's onKeyTyped; pressed and released keys fall to
 * KeyAdapter's empty methods.
 */
package com.borland.dbtools.jdbcx;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class AboutBoxKeyAdapter extends KeyAdapter {
  AboutBoxKeyAdapter(JdbcFrame_AboutBox adaptee) {
    this.adaptee = adaptee;
  }
  public void keyTyped(KeyEvent e) {
    adaptee.onKeyTyped(e);
  }
  final JdbcFrame_AboutBox adaptee;
}
