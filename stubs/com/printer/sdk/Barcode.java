// Stand-in for the printer maker's SDK (com.printer.sdk): a barcode that PrinterInstance.printBarCode sends.
package com.printer.sdk;

public class Barcode {

  final byte type;
  final int width;
  final int height;
  final int textPosition;
  final String content;

  public Barcode(byte type, int width, int height, int textPosition, String content) {
    this.type = type;
    this.width = width;
    this.height = height;
    this.textPosition = textPosition;
    this.content = content;
  }
}
