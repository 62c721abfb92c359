package com.ralrara.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.printer.sdk.PrinterInstance;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// PrintUtil as an app calls it, with a ServerSocket on loopback as the printer
@RunWith(RobolectricTestRunner.class)
public class PrintUtilTest {

  static final Charset GBK = Charset.forName("GBK");

  ServerSocket printer;
  DataInputStream received;

  boolean connect(int port) throws InterruptedException {
    boolean[] connected = new boolean[1];
    PrintExample.runAsApp(() -> connected[0] = PrintUtil.connectWifi("localhost", port));
    return connected[0];
  }

  @Before
  public void connectToPrinter() throws Exception {
    PrintUtil.colseWifi(); // loads PrintUtil on the main thread, as an app does
    printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    assertTrue(connect(printer.getLocalPort()));
    Socket socket = printer.accept();
    socket.setSoTimeout(5000);
    received = new DataInputStream(socket.getInputStream());
  }

  @After
  public void close() throws Exception {
    PrintUtil.colseWifi();
    printer.close();
  }

  byte[] read(int count) throws Exception {
    byte[] bytes = new byte[count];
    received.readFully(bytes);
    return bytes;
  }

  static byte[] join(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      out.write(part, 0, part.length);
    }
    return out.toByteArray();
  }

  @Test
  public void colseWifiEndsTheStream() throws Exception {
    PrintUtil.colseWifi();
    assertNull(PrintUtil.myPrinter);
    assertEquals(-1, received.read());
  }

  @Test
  public void connectWifiAnswersFalseWhereNothingListens() throws Exception {
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    closed.close();
    assertFalse(connect(closed.getLocalPort()));
    // the answer comes before connectWifi waits for it
    PrintUtil.connectState = 0;
    boolean[] connected = {true};
    Thread worker = new Thread(() -> connected[0] = PrintUtil.connectWifi("localhost", closed.getLocalPort()));
    synchronized (PrintUtil.printerLock) {
      worker.start();
      while (PrintUtil.connectState != PrinterInstance.CONNECT_FAILED) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
      }
    }
    worker.join(5000);
    worker.interrupt();
    assertFalse(worker.isAlive() || connected[0]);
  }

  @Test
  public void initPrinterSendsEscAt() throws Exception {
    PrintUtil.initPrinter();
    assertArrayEquals(new byte[]{0x1B, '@'}, read(2));
  }

  @Test
  public void printTextAlignsEnlargesAndFeeds() throws Exception {
    byte[] text = "小计 12.50".getBytes(GBK);
    PrintUtil.printText("小计 12.50", 2, 1, 3);
    byte[] expected = join(new byte[]{0x1B, 'a', 2},
        new byte[]{0x1B, 'M', 0, 0x1D, '!', 0x11, 0x1B, 'E', 0, 0x1B, '-', 0},
        text, new byte[]{0x1B, 'd', 3});
    assertArrayEquals(expected, read(expected.length));
  }

  @Test
  public void barCodePrintSpdSendsTheBarcodeCommand() throws Exception {
    PrintUtil.barCodePrintSpd("6901234", 2, 80, 2);
    byte[] expected = join(new byte[]{0x1B, 'a', 1, 0x1D, 'H', 2, 0x1D, 'w', 2, 0x1D, 'h', 80, 0x1D, 'k', 102, 7},
        "6901234".getBytes(GBK));
    assertArrayEquals(expected, read(expected.length));
  }

  @Test
  public void barCodePrintSendsTheQrCodeBytes() throws Exception {
    PrintUtil.barCodePrint("https://ralrara.com/order/1");
    byte[] expected = PrintUtil.createQrCodeByte("https://ralrara.com/order/1");
    assertArrayEquals(expected, read(expected.length));
  }

  @Test
  public void printTestSendsTheSamplePage() throws Exception {
    PrintUtil.printTest(PrintUtil.myPrinter);
    PrintUtil.colseWifi();
    ByteArrayOutputStream page = new ByteArrayOutputStream();
    received.transferTo(page);
    String gbk = new String(page.toByteArray(), GBK);
    assertTrue(gbk.startsWith("\u001b@哈哈哈哈哈哈\u001bd\u0002"));
    assertTrue(gbk.contains("受伤时候圣诞节"));
    assertTrue(gbk.contains("\u001d!3\u001bE\u0000\u001b-\u00004安徽的哦啊后悔"));
    assertTrue(gbk.endsWith("\u001ba\u0000\u001bd\u0003"));
  }
}
