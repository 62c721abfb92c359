// Stand-in for the printer maker's SDK (com.printer.sdk): a WiFi printer reached over TCP,
// each call writing its ESC/POS bytes to the printer's socket as it is made.
package com.printer.sdk;

import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.Charset;

public class PrinterInstance {

  // connect states, the what of the message that openConnection sends the handler
  public static final int CONNECT_SUCCESS = 101;
  public static final int CONNECT_FAILED = 102;

  private static final Charset GBK = Charset.forName("GBK");

  private final String ip;
  private final int port;
  private final Handler handler;
  private Socket socket;
  private OutputStream out;

  private PrinterInstance(String ip, int port, Handler handler) {
    this.ip = ip;
    this.port = port;
    this.handler = handler;
  }

  public static PrinterInstance getPrinterInstance(String ip, int port, Handler handler) {
    return new PrinterInstance(ip, port, handler);
  }

  public boolean openConnection() {
    boolean connected;
    try {
      socket = new Socket(ip, port);
      out = socket.getOutputStream();
      connected = true;
    } catch (IOException e) {
      connected = false;
    }
    handler.obtainMessage(connected ? CONNECT_SUCCESS : CONNECT_FAILED).sendToTarget();
    return connected;
  }

  public void closeConnection() {
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void initPrinter() {
    sendBytesData(new byte[]{0x1B, '@'});
  }

  public void printText(String text) {
    sendBytesData(text.getBytes(GBK));
  }

  // 1: print and feed value lines (ESC d n); 13: align 0 left, 1 centre, 2 right (ESC a n)
  public void setPrinter(int command, int value) {
    if (command == 1) {
      sendBytesData(new byte[]{0x1B, 'd', (byte) value});
    } else if (command == 13) {
      sendBytesData(new byte[]{0x1B, 'a', (byte) value});
    }
  }

  public void setFont(int type, int width, int height, int bold, int underline) {
    sendBytesData(new byte[]{0x1B, 'M', (byte) type, 0x1D, '!', (byte) (width << 4 | height),
        0x1B, 'E', (byte) bold, 0x1B, '-', (byte) underline});
  }

  public void sendBytesData(byte[] data) {
    try {
      out.write(data);
      out.flush();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void printBarCode(Barcode barcode) {
    byte[] content = barcode.content.getBytes(GBK);
    sendBytesData(new byte[]{0x1D, 'H', (byte) barcode.textPosition, 0x1D, 'w', (byte) barcode.width,
        0x1D, 'h', (byte) barcode.height, 0x1D, 'k', barcode.type, (byte) content.length});
    sendBytesData(content);
  }
}
