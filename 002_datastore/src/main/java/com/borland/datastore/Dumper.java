/*
 * Prints hex dumps: each row holds up to sixteen values as two-digit hex, prefixed by a
 * right-aligned offset and followed by the same values as text. dump and dumpChars print the hex
 * digits and fill a static buffer and counter as they go, and the row printers flush and reset
 * that buffer at each sixteen-value boundary and once more at the end. Every dump holds the lock
 * of its output stream while printing. dumpBlock decodes a record block header from its type byte,
 * prints the header fields with their byte offsets, and can then dump each row as its own hex
 * dump.
 */
package com.borland.datastore;

import com.borland.jb.util.Diagnostic;
import com.borland.jb.util.Hex;

import java.io.PrintStream;

public class Dumper {
  /**
   * Holds the bytes of the row being printed; its size of sixteen matches the row width that dump
   * uses.
   */
  private static byte[] byteBuffer = new byte[16];
  private static char[] charBuffer = new char[16];
  /**
   * Number of values buffered for the current row, cleared at the start of each dump and by each
   * row printer after it flushes.
   */
  private static int pendingCount;

  // Prints the buffered characters as text, non-printable ones as '.'.
  private static void printCharRow(PrintStream stream) {
    stream.print("  ");

    for(int i = 0; i < pendingCount; ++i) {
      int ch = charBuffer[i] & '\uffff';
      // Anything at or below a space (32) or at or above 127 prints as '.' (46), so spaces also
      // show as dots.
      if (ch >= 127 || ch <= 32) {
        ch = 46;
      }

      stream.print((char)ch);
    }

    pendingCount = 0;
    stream.println("");
  }

  // Prints the buffered bytes as text, non-printable ones as '.'.
  private static void printByteRow(PrintStream stream) {
    stream.print("  ");

    for(int i = 0; i < pendingCount; ++i) {
      // Masking with 255 maps the signed byte to 0..255, so -1 becomes 255 and prints as '.'.
      int value = byteBuffer[i] & 255;
      if (value >= 127 || value <= 32) {
        value = 46;
      }

      stream.print((char)value);
    }

    pendingCount = 0;
    stream.println();
  }

  /**
   * Pads the offset to a width of four, so 7 prints as "   7" and 42 as "  42"; offsets of 1000
   * and more get no padding and widen the column.
   */
  private static void printRowOffset(PrintStream stream, int offset) {
    if (offset < 10) {
      stream.print("   ");
    } else if (offset < 100) {
      stream.print("  ");
    } else if (offset < 1000) {
      stream.print(" ");
    }

    stream.print(Integer.toString(offset));
    stream.print("  ");
  }

  static void dumpChars(String label, char[] chars, int offset, int length) {
    PrintStream out = System.out;

    synchronized(out) {
      // end is exclusive and is what the heading prints after "len", so offset 4 with length 10
      // prints "len 14".
      int end = length + offset;
      out.println(label + ":  Dumping off " + offset + " len " + end);
      pendingCount = 0;
      printRowOffset(out, offset);

      for(int i = offset; i < end; ++i) {
        // Rows are counted from offset rather than from zero, so a dump starting at 5 labels its
        // rows 5, 21, 37.
        if ((i - offset) % 16 == 0 && i != offset) {
          printCharRow(out);
          printRowOffset(out, i);
        }

        charBuffer[pendingCount++] = chars[i];
        int ch = chars[i] & '\uffff';
        // Values under 16 get a leading zero so each column is at least two digits; chars above
        // 0xff print with three or four.
        if (ch < 16) {
          out.print("0" + Integer.toString(ch, 16) + " ");
        } else {
          out.print(Integer.toString(ch, 16) + " ");
        }
      }

      printCharRow(out);
      out.println("------------");
    }
  }

  /**
   * The whole string is copied, so offset plus length must lie within the text.
   */
  static void dumpString(String label, String text, int offset, int length) {
    char[] chars = new char[text.length()];
    text.getChars(0, chars.length, chars, 0);
    dumpChars(label, chars, offset, length);
  }

  public static void dump(PrintStream stream, String label, byte[] bytes, int offset, int length) {
    synchronized(stream) {
      int end = length + offset;
      // A null label drops both the heading and the closing dashes, leaving only the rows.
      if (label != null) {
        stream.println(label + ":  Dumping off " + offset + " len " + end);
      }

      pendingCount = 0;
      printRowOffset(stream, offset);

      for(int i = offset; i < end; ++i) {
        if ((i - offset) % 16 == 0 && i != offset) {
          printByteRow(stream);
          printRowOffset(stream, i);
        }

        byteBuffer[pendingCount++] = bytes[i];
        int value = bytes[i] & 255;
        if (value < 16) {
          stream.print('0');
          stream.print(Hex.chars[value & 15]);
          stream.print(' ');
        } else {
          // The high nibble comes from value >> 4 and the low one from value & 15; each indexes
          // the sixteen Hex.chars digits.
          stream.print(Hex.chars[value >> 4 & 15]);
          stream.print(Hex.chars[value & 15]);
          stream.print(' ');
        }
      }

      printByteRow(stream);
      if (label != null) {
        stream.println("------------");
      }

    }
  }

  public static void dump(String label, byte[] bytes, int offset, int length) {
    dump(System.out, label, bytes, offset, length);
  }

  static void dumpBlockStub(String label, byte[] block, int indexWidth) {
  }

  /**
   * Type bits: mask 2 marks packed rows, 64 a leaf and 4 a root, and RecordBlock chooses the
   * header size from leaf and root. Root blocks print next row, row count, depth and left child in
   * place of slot and revision. With dumpRows set, rows are walked from the end of the header up
   * to NodeEnd.
   */
  static void dumpBlock(String label, byte[] block, int indexWidth, boolean dumpRows) {
    synchronized(Diagnostic.out) {
      byte type = block[9];
      boolean packRow = (type & 2) == 2;
      boolean leaf = (type & 64) == 64;
      boolean root = (type & 4) == 4;
      int headerSize = RecordBlock.headerSizeFor(leaf, root);
      dump("Header", block, 0, headerSize);
      Diagnostic.out.print("Type(9):");
      if (packRow) {
        Diagnostic.out.print("PackRow");
      }

      if ((type & 64) == 64) {
        Diagnostic.out.print("|Leaf");
        leaf = true;
      }

      if ((type & 32) == 32) {
        Diagnostic.out.print("|FileBlock");
      }

      if ((type & 16) == 16) {
        Diagnostic.out.print("|DirectoryData");
      }

      if ((type & 8) == 8) {
        Diagnostic.out.print("|BlobData");
      }

      if (root) {
        Diagnostic.out.print("|RootBlock");
      }

      if (root) {
        Diagnostic.out.print(" NextRow(39):" + Packer.unpackLong(block, 39));
      } else {
        Diagnostic.out.print(" Slot(11):" + Packer.unpackInt(block, 11));
        Diagnostic.out.print(" Revision(15):" + Packer.unpackShort(block, 15));
      }

      short nodeEnd = Packer.unpackShort(block, 17);
      Diagnostic.out.print(" NodeEnd(17):" + nodeEnd);
      if (root) {
        Diagnostic.out.print(" RowCount(35):" + Packer.unpackInt(block, 35));
        Diagnostic.out.print(" TreeDepth(47):" + Packer.unpackShort(block, 47));
        Diagnostic.out.print(" LeftChildBlock(27):" + Packer.unpackInt(block, 27));
      }

      Diagnostic.out.print(" LeftSib(19):" + Packer.unpackInt(block, 19));
      Diagnostic.out.print(" RightSib(23):" + Packer.unpackInt(block, 23));
      Diagnostic.out.println(" packRow==" + packRow);
      if (dumpRows) {
        int position = headerSize;
        int row = 0;
        if (leaf) {
          // Leaf rows carry a two-byte length prefix, plus a packing byte when packed.
          while(position < nodeEnd) {
            int rowStart = position;
            int high = 255 & block[position++];
            // The row length is big-endian, so prefix bytes 0x01 0x02 give 258. The dump covers
            // the prefix, the optional packing byte and the payload, so a packed row of length 5
            // dumps 3 + 5 = 8 bytes.
            int rowLength = (high << 8) + (255 & block[position++]);
            if (packRow) {
              Diagnostic.out.println("Packed:" + (255 & block[position++]));
            }

            dump("Row " + row, block, rowStart, position - rowStart + rowLength);
            position += rowLength;
            ++row;
          }
        } else if (indexWidth < 1) {
          dump("No IndexWidth specified: ", block, position, nodeEnd - position);
        } else {
          while(position < nodeEnd) {
            dump("Row " + row, block, position, indexWidth);
            position += indexWidth;
            ++row;
          }
        }
      }

    }
  }

  static void dumpBlockRows(String label, byte[] block, int indexWidth) {
    dumpBlock(label, block, indexWidth, true);
  }

  /**
   * Passing -1 makes non-leaf blocks dump as a single run.
   */
  static void dumpBlockDefault(String label, byte[] block) {
    dumpBlockRows(label, block, -1);
  }
}
