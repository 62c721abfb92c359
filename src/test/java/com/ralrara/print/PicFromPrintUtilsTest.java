/*
 * Checks that PicFromPrintUtils and PrintUtil turn bitmaps and QR codes into the expected ESC/POS
 * byte streams, and that the bitmap helpers scale, merge and download pictures as expected. Two
 * helpers build solid-colour test bitmaps and read QR codes back with ZXing, so tests can set
 * single black pixels and find them in the output bytes. Most byte checks locate a pixel by its
 * band, column and bit.
 */
package com.ralrara.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PicFromPrintUtilsTest {

  /**
   * Tests then set single pixels black on this one-colour background, so each set bit in the
   * output can be traced to one pixel.
   */
  static Bitmap bitmap(int width, int height, int color) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return bitmap;
  }

  /**
   * Reads all pixels row by row, using the width as stride, into ZXing's luminance source; decode
   * throws when no code is found, so a blank or broken image fails the test.
   */
  static String decodeQr(Bitmap bitmap) throws Exception {
    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
    return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
  }

  @Test
  public void createQrBitmapIsAReadableSquareOfUnitTimes24() throws Exception {
    Bitmap qr = PicFromPrintUtils.createQrBitmap("打印 https://ralrara.com/1", 5);
    // 120 = 24 * 5, the unit passed in; the one-argument form at 288 is 24 * 12.
    assertEquals(120, qr.getWidth());
    assertEquals(120, qr.getHeight());
    assertEquals("打印 https://ralrara.com/1", decodeQr(qr));
    assertEquals(288, PicFromPrintUtils.createQrBitmap("x").getWidth());
    // too long for any QR code: the encoder's failure, not a NullPointerException
    assertThrows(IllegalArgumentException.class, () -> PicFromPrintUtils.createQrBitmap("x".repeat(3000)));
  }

  @Test
  public void pic2PxPointAndDraw2PxPointGiveTheSameBands() {
    Bitmap bitmap = bitmap(360, 360, Color.WHITE);
    for (int i = 0; i < 360; i += 7) {
      bitmap.setPixel(i, (i * 13) % 360, Color.BLACK);
    }
    bitmap.setPixel(0, 0, Color.BLACK);
    byte[] pic = PicFromPrintUtils.pic2PxPoint(bitmap);
    // 360 rows make 15 bands of 24 dots, each 5 header bytes + 360 * 3 column bytes + 1 line feed
    // = 1086, so 15 * 1086 = 16290.
    assertEquals(16290, pic.length);
    // Width is little-endian: 104 + 1 * 256 = 360; 0x80 is pixel (0,0) as the top bit of the first
    // column's first byte.
    assertArrayEquals(new byte[]{0x1B, 0x2A, 33, 104, 1, (byte) 0x80}, Arrays.copyOf(pic, 6));
    // 5 + 1080 = 1085 is the last byte of the first band, the line feed.
    assertEquals(10, pic[1085]);
    assertArrayEquals(pic, PicFromPrintUtils.draw2PxPoint(bitmap));
  }

  @Test
  public void draw2PxPointOtherSetsLineSpacingThenBandsAsWideAsTheBitmap() {
    Bitmap bitmap = bitmap(40, 48, Color.WHITE);
    bitmap.setPixel(1, 24 + 23, Color.BLACK);
    byte[] bytes = PicFromPrintUtils.draw2PxPointOther(bitmap);
    // ESC 3 0 sets zero line spacing so bands print edge to edge; the band width here is 40 + 0 *
    // 256.
    assertArrayEquals(new byte[]{0x1B, 0x33, 0, 0x1B, 0x2A, 33, 40, 0}, Arrays.copyOf(bytes, 8));
    // The second band starts after 3 spacing bytes, 5 header bytes, 40 * 3 column bytes and one
    // line feed.
    int second = 3 + 5 + 120 + 1;
    assertEquals(10, bytes[second - 1]);
    assertArrayEquals(new byte[]{0x1B, 0x2A, 33, 40, 0}, Arrays.copyOfRange(bytes, second, second + 5));
    // column 1, third byte of the band, lowest bit
    assertEquals(1, bytes[second + 5 + 3 + 2]);
    // a last band cut short: rows below the bitmap print white
    Bitmap wide = bitmap(576, 30, Color.WHITE);
    wide.setPixel(1, 29, Color.BLACK);
    byte[] cut = PicFromPrintUtils.draw2PxPointOther(wide);
    // The second band covers rows 24 to 47, but only 24 to 29 exist; row 29 is bit 5 from the top
    // of the first byte, value 4, at column 1, offset 3.
    second = 3 + 5 + 576 * 3 + 1;
    assertArrayEquals(new byte[]{4, 0, 0}, Arrays.copyOfRange(cut, second + 5 + 3, second + 5 + 6));
  }

  @Test
  public void getReadBitMapBytesGivesAtMost40LinesOf322Dots() {
    Bitmap bitmap = bitmap(322, 16, Color.WHITE);
    bitmap.setPixel(0, 0, Color.BLACK);
    byte[] bytes = PicFromPrintUtils.getReadBitMapBytes(bitmap);
    // Each line is 5 header bytes + 322 column bytes + CR LF = 329; mode 1 gives one byte per
    // column, so 16 rows make 2 lines.
    assertEquals(2 * 329, bytes.length);
    assertArrayEquals(new byte[]{0x1B, 0x2A, 1, 0x42, 1, (byte) 0x80, 0}, Arrays.copyOf(bytes, 7));
    assertArrayEquals(new byte[]{'\r', '\n', 0x1B}, Arrays.copyOfRange(bytes, 327, 330));
    // 400 rows would need 50 lines of 8 dots, but the output stops at 40.
    assertEquals(40 * 329, PicFromPrintUtils.getReadBitMapBytes(bitmap(322, 400, Color.WHITE)).length);
  }

  @Test
  public void compressAndZoomScaleToTheirSizes() {
    // The black left half and the transparent right half are scaled to 360 by 360; the transparent
    // side comes out white.
    Bitmap halfClear = bitmap(2, 1, Color.TRANSPARENT);
    halfClear.setPixel(0, 0, Color.BLACK);
    Bitmap pic = PicFromPrintUtils.compressPic(halfClear);
    assertEquals(360, pic.getWidth());
    assertEquals(360, pic.getHeight());
    assertEquals(Color.BLACK, pic.getPixel(90, 180));
    assertEquals(Color.WHITE, pic.getPixel(270, 180));
    Bitmap compressed = PicFromPrintUtils.compressBitmap(bitmap(100, 50, Color.RED));
    assertEquals(360, compressed.getWidth());
    assertEquals(360, compressed.getHeight());
    Bitmap zoomed = PicFromPrintUtils.zoomImg(bitmap(100, 50, Color.RED), 200, 120);
    assertEquals(200, zoomed.getWidth());
    assertEquals(120, zoomed.getHeight());
    assertEquals(360, PicFromPrintUtils.zoomImg(bitmap(720, 720, Color.RED), 360, 360).getWidth());
  }

  @Test
  public void mBitmapMergeOverlapsEachBitmapBy48() {
    Bitmap red = bitmap(96, 96, Color.RED);
    Bitmap green = bitmap(96, 96, Color.GREEN);
    Bitmap blue = bitmap(96, 96, Color.BLUE);
    for (Bitmap merged : new Bitmap[]{PicFromPrintUtils.mBitmapMerge(red, green, blue),
        PicFromPrintUtils.mBitmapMerge(new Bitmap[]{red, green, blue})}) {
      // Each 96-wide bitmap starts 48 dots right of the one before, so 96 + 48 + 48 = 192, and
      // later bitmaps cover earlier ones.
      assertEquals(192, merged.getWidth());
      assertEquals(Color.RED, merged.getPixel(47, 50));
      assertEquals(Color.GREEN, merged.getPixel(48, 50));
      assertEquals(Color.BLUE, merged.getPixel(96, 50));
      assertEquals(Color.BLUE, merged.getPixel(191, 50));
    }
    // An empty array gives null, and a single bitmap is returned as the same instance.
    assertNull(PicFromPrintUtils.mBitmapMerge(new Bitmap[0]));
    assertSame(red, PicFromPrintUtils.mBitmapMerge(new Bitmap[]{red}));
  }

  @Test
  public void createQrCodeByteForCustomerPutsCodesSideBySide() throws Exception {
    // "#,," splits the text into two codes; 0x10 + 2 * 256 = 528.
    byte[] bytes = PrintUtil.createQrCodeByteForCustomer("a#,,#b", 12);
    // 2 * 288 - 48 = 528 dots
    assertArrayEquals(new byte[]{0x1B, 0x33, 0, 0x1B, 0x2A, 33, 0x10, 2}, Arrays.copyOf(bytes, 8));
    // Empty text yields a single zero byte.
    assertArrayEquals(new byte[]{0}, PrintUtil.createQrCodeByteForCustomer("", 12));
    // an empty piece is blank room: 3 * 288 - 96 = 768 dots
    assertArrayEquals(new byte[]{0x1B, 0x2A, 33, 0, 3},
        Arrays.copyOfRange(PrintUtil.createQrCodeByteForCustomer("a#,,##,,#b", 12), 3, 8));
  }

  @Test
  public void createQrCodeByteIsOneCodeWithBlankRoomBesideIt() {
    byte[] bytes = PrintUtil.createQrCodeByte("https://ralrara.com/order/1");
    assertArrayEquals(new byte[]{0x1B, 0x33, 0}, Arrays.copyOf(bytes, 3));
    // Each band is a 5-byte header, 768 columns (0 + 3 * 256) of 3 bytes, and a line feed.
    int band = 5 + 768 * 3 + 1;
    int qrDots = 0;
    // 12 bands of 24 dots cover the 288-dot code.
    for (int j = 0; j < 12; j++) {
      int start = 3 + j * band;
      assertArrayEquals(new byte[]{0x1B, 0x2A, 33, 0, 3}, Arrays.copyOfRange(bytes, start, start + 5));
      for (int i = start + 5; i < start + band - 1; i++) {
        // Only the first 288 columns may hold code dots; the blank room after them must be zero.
        if (i < start + 5 + 288 * 3) {
          qrDots += Integer.bitCount(bytes[i] & 0xFF);
        } else {
          assertEquals(0, bytes[i]);
        }
      }
      assertEquals(10, bytes[start + band - 1]);
    }
    // More than a quarter of the code's dots being black shows a code was drawn rather than left
    // blank.
    assertTrue(qrDots > 288 * 288 / 4);
  }

  @Test
  public void returnBitMapDecodesADownloadedPicture() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    bitmap(30, 20, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, png);
    // Port 0 binds any free port, which is read back to build the URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/p.png", exchange -> {
      exchange.sendResponseHeaders(200, png.size());
      try (OutputStream body = exchange.getResponseBody()) {
        body.write(png.toByteArray());
      }
    });
    server.start();
    try {
      Bitmap got = new PicFromPrintUtils().returnBitMap(
          "http://localhost:" + server.getAddress().getPort() + "/p.png");
      assertEquals(30, got.getWidth());
      assertEquals(20, got.getHeight());
      assertEquals(Color.BLUE, got.getPixel(10, 10));
    } finally {
      server.stop(0);
    }
    // A malformed URL gives null instead of an exception.
    assertNull(new PicFromPrintUtils().returnBitMap("not a url"));
  }
}
