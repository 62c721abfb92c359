/*
 * Keeps one shared network printer connection in static fields and makes each job appear
 * synchronous to its caller. connectWifi creates the PrinterInstance with mHandler, opens it on a
 * background thread and waits on printerLock until the handler records the result. The print
 * methods start a worker thread while holding printerLock, then wait until the worker's finally
 * block calls notifyAll. All of them use myPrinter, so a connection must exist first.
 */
package com.ralrara.print;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.printer.sdk.Barcode;
import com.printer.sdk.PrinterInstance;

public class PrintUtil {

  /**
   * Replaced by connectWifi and cleared by colseWifi.
   */
  public static PrinterInstance myPrinter;
  /**
   * Set by mHandler; true only when the message equals CONNECT_SUCCESS.
   */
  public static boolean isConnect;
  public static int connectState;
  /**
   * 1 while an open is pending, 2 once mHandler has delivered a result.
   */
  public static int openConnectionExcu;
  //二维码分割符号  进行二维码的合并
  private static String qrCodeSplit = "#,,#";


  /**
   * Monitor used both for the connection wait and for handing each job's completion back to its
   * caller.
   */
  static String printerLock ="";

  /**
   * Close errors are swallowed. If closeConnection throws, myPrinter keeps its old value.
   */
  public static void colseWifi(){
    if(myPrinter != null){
      try {
        myPrinter.closeConnection();
        myPrinter = null;
        System.out.println("关闭打印机 成功 ! ");
      }catch (Throwable e){
      }
    }
  }


  /**
   * 功能描述:  生成二维码字节格式
   */
  public static byte[] createQrCodeByteForCustomer(String content , int unit) {
    if(content == null || content.equals("")){
      return new byte[]{0};
    }
    // The separator has no regex metacharacters, so split matches it literally. "a#,,#b" gives two
    // unit*24 squares overlapping by 48 pixels.
    return PicFromPrintUtils.createQrBitmapByte(content.split(qrCodeSplit), unit);
  }

  /**
   * 功能描述:  生成二维码字节格式
   */
  public static byte[] createQrCodeByte(String content ) {
    // One 288-pixel code followed by two blank squares.
    return PicFromPrintUtils.createQrBitmapByte( content);
  }

  public static boolean connectWifi(String wifiIP, int port) {

    try {

      if (myPrinter != null) {
        colseWifi();
      }

      myPrinter = PrinterInstance.getPrinterInstance(wifiIP, port, mHandler);
      // Set before the opening thread starts, so a fast result that sets 2 is not overwritten.
      openConnectionExcu = 1;

      new Thread(new Runnable() {
        public void run() {
          myPrinter.openConnection();
        }
      }).start();

    } catch(Throwable e){
      System.out.println("   openConnection exception  ");
      e.printStackTrace();
      return false;
    }
    // The wait has no timeout. An interrupt ends the loop and returns the current isConnect.
    synchronized (printerLock) {
      try {
        // 连接结果可能在等待之前就已到达
        while (openConnectionExcu != 2) {
          printerLock.wait();
        }
      } catch (Throwable e) {

      }
    }

    return isConnect;
  }


  /**
   * Returns before initialization finishes and takes no part in printerLock.
   */
  public static void initPrinter(){

    new Thread(new Runnable() {
      @Override
      public void run() {
        myPrinter.initPrinter();
        System.out.println("initPrinter-success  初始化成功 ! ");
      }
    }).start();

  }



  /**
   * Created when the class loads, so that thread needs a Looper, which also handles the messages.
   * Any message, whatever its what value, counts as the connection result.
   */
  @SuppressLint("HandlerLeak")
  private static Handler mHandler = new Handler() {
    @SuppressLint("ShowToast")
    @Override
    public void handleMessage(Message msg) {
      connectState = msg.what;
      isConnect = connectState == PrinterInstance.CONNECT_SUCCESS;
      openConnectionExcu=2;
      System.out.println("connectState:"+connectState);

      // 唤醒等待连接结果的线程
      synchronized (printerLock) {
        try {
          printerLock.notifyAll();
        } catch (Throwable e) {

        }
      }
    }
  };

  /**
   * Runs its calls directly on the given instance and the caller's thread, without printerLock.
   */
  public static void printTest(PrinterInstance myPrinter) {

    myPrinter.initPrinter();
    myPrinter.printText("哈哈哈哈哈哈");
    myPrinter.setPrinter(1, 2);
    myPrinter.setFont(0,0, 0, 0,0);
    myPrinter.setPrinter(13, 0);

    myPrinter.printText("");
    myPrinter.setPrinter(1, 2);
    myPrinter.setPrinter(13, 1);
    myPrinter.printText("尼玛的尼玛的");
    myPrinter.setPrinter(1, 2);
    myPrinter.setPrinter(13, 2);

    myPrinter.printText("");
    myPrinter.setPrinter(1, 3);
    myPrinter.setPrinter(13, 0);
    myPrinter.setFont(0,0, 0, 1,0);
    myPrinter.printText("");
    myPrinter.setPrinter(1, 2);
    byte[] a = {};
    myPrinter.setFont(0,0,0,0,1);
    myPrinter.sendBytesData(a);
    myPrinter.printText("受伤时候圣诞节");
    myPrinter.sendBytesData(a);
    myPrinter.setPrinter(1, 2);
    myPrinter.setFont(0,0,0,0,0);
    myPrinter.printText("");

    for(int i=0;i<4;i++){
    myPrinter.setFont(0,i,i,0,0);
      myPrinter.printText(""+(i+1)+"安徽的哦啊后悔");
    }

    myPrinter.setPrinter(1,1);
    myPrinter.setPrinter(1,3);
    for(int i=0;i<4;i++){
      myPrinter.setFont(0,i,i,0,0);
      myPrinter.printText(""+(i+1)+"");
      myPrinter.setPrinter(1,3);
    }

    myPrinter.setFont(0,0,0,0,0);
    myPrinter.setPrinter(13,0);
    myPrinter.setPrinter(1,3);

  }

  /**
   * The caller holds printerLock while starting the worker, so the worker's notifyAll can run only
   * after wait() releases the monitor, and the signal is not lost. The job sends an empty byte
   * array, then the QR image.
   */
  public static void barCodePrint(final String str) {
    System.out.println("barCodePrint  str: " + str);
    synchronized (printerLock) {
      new Thread(new Runnable() {

        @Override
        public void run() {
          try {
            byte[] a = {};
            myPrinter.sendBytesData(a);
            byte[] qrCode = PicFromPrintUtils.createQrBitmapByte(str);
            myPrinter.sendBytesData(qrCode);
          } finally {
            synchronized (printerLock) {
              try {
                printerLock.notifyAll();
              } catch (Throwable e) {

              }
            }
          }
        }
      }).start();

      try {
        printerLock.wait();
      } catch (Throwable e) {

      }
    }
  }

  /**
   * Same hand-off as barCodePrint. The barcode uses type byte 102 with the given wide, high and
   * textHMI values.
   */
  public static void barCodePrintSpd(final String str, final int wide, final int high, final int textHMI) {
    System.out.println("barCodePrint  str: " + str);
    synchronized (printerLock) {
      new Thread(new Runnable() {

        @Override
        public void run() {
          try {
            System.out.println( " barCodePrint start ! ");
            myPrinter.setPrinter(13,1);
            // 条码类型 条码宽度 条码高度 文字显示位置 内容
            Barcode myBarcode = new Barcode((byte) 102, wide, high, textHMI, str);
            myPrinter.printBarCode(myBarcode);
            System.out.println( " barCodePrint end ! ");
          } finally {
            synchronized (printerLock) {
              try {
                printerLock.notifyAll();
              } catch (Throwable e) {

              }
            }
          }
        }
      }).start();

      try {
        printerLock.wait();
      } catch (Throwable e) {

      }
    }
  }

  // 用户居中打印   字大小
  public static void printText(final String str, final int algin, final int fontType, final int changeLine) {
    synchronized (printerLock) {
      new Thread(new Runnable() {

        @Override
        public void run() {
          try {
            System.out.println( " str: " + str + " algin:" +algin + " fontType:" + fontType);
            // The finally block still runs after this return, so a null string does not leave the
            // caller waiting.
            if(str == null){
              return;
            }
            myPrinter.setPrinter(13, algin);
            // Font changes only for a positive fontType, and the line command is sent only for a
            // positive changeLine.
            if(fontType>0){
              myPrinter.setFont(0,fontType, fontType, 0, 0);
            }
            myPrinter.printText(str);
            if(changeLine>0){
              myPrinter.setPrinter(1, changeLine);
            }


          } finally {
            synchronized (printerLock) {
              try {
                printerLock.notifyAll();
              } catch (Throwable e) {

              }
            }
          }
        }
      }).start();

      try {
        printerLock.wait();
      } catch (Throwable e) {

      }
    }
  }



  /**
   * Blocks until mHandler reports an outcome, then prints it.
   */
  public static void main(String[] args) {
    boolean b = connectWifi("" , 9300 );
    System.out.println("result:" + b);
  }

}
