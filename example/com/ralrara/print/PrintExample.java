package com.ralrara.print;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// What an app does with the library, Robolectric standing in for the device:
// start a printer first (nc -l 9300 > receipt.bin &), then mvn -q test -Dtest=PrintExample
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

  // runs job on a worker thread while this, the main thread, runs the main looper as a device does,
  // idled whenever the worker waits
  static void runAsApp(Runnable job) throws InterruptedException {
    Thread worker = new Thread(job);
    worker.start();
    while (worker.isAlive()) {
      if (worker.getState() == Thread.State.WAITING) {
        shadowOf(Looper.getMainLooper()).idle();
      }
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void print() throws InterruptedException {
    PrintUtil.colseWifi(); // loads PrintUtil on the main thread: its handler belongs to the main looper
    runAsApp(new Runnable() {
      public void run() {
        PrintUtil.main(new String[0]);
        if (PrintUtil.isConnect) {
          PrintUtil.printTest(PrintUtil.myPrinter);
          PrintUtil.printText("ralrara 欢迎光临", 1, 1, 2);
          PrintUtil.barCodePrintSpd("6901234567892", 2, 80, 2);
          PrintUtil.barCodePrint("https://ralrara.com/order/1");
          PrintUtil.colseWifi();
        }
      }
    });
  }
}
