/*
 * Converts bitmaps into "ESC *" bit-image command bytes for a receipt printer. It also builds the
 * images to convert, mainly QR codes. Pixels are thresholded by px2Byte and packed into 24-dot
 * bands, three bytes per column, with the top dot of each byte in bit 7. QR images come from
 * createQrBitmap at a side of unit*24 pixels, so they fill whole bands. They are joined left to
 * right by mBitmapMerge with 48-pixel overlaps, then encoded by draw2PxPointOther. draw2PxPoint
 * and pic2PxPoint read a fixed 360x360 area, such as compressPic or compressBitmap produce.
 */
package com.ralrara.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class PicFromPrintUtils {

  public static byte[] draw2PxPoint(Bitmap bitmap) {
    // Exactly 15 bands fit: each has 5 header bytes, 360 columns of 3 bytes and 1 line feed, so 15
    // * (5 + 1080 + 1) = 16290. The bitmap must be at least 360 pixels in each direction, since
    // pixels up to (359, 359) are read.
    byte[] tmp = new byte[ 16290 ];
    int k = 0;
    for( int j = 0; j < 15; j++ ) {
      tmp[k++] = 0x1B;
      tmp[k++] = 0x2A;
      tmp[k++] = 33; // 24点密度
      // 360 dots split into a low byte of 104 and a high byte of 1, since 104 + 256 = 360.
      tmp[k++] = (byte)(360 % 0x100); //nL
      tmp[k++] = (byte)(360 / 0x100); //nH
      for( int i = 0; i < 360; i++ ) {
        for( int m = 0; m < 3; m++ ) {
          for( int n = 0; n < 8; n++ ) {
            byte b = px2Byte(i, j * 24 + m * 8 + n, bitmap);
            // Doubling the byte and adding the dot shifts earlier dots left. After 8 steps the
            // group's top row sits in bit 7, so a dark top pixel alone gives 0x80.
            tmp[k] += tmp[k] + b;
          }
          k++;
        }
      }
      // A line feed after each band moves the paper on to the next band.
      tmp[k++] = 10;//换行
    }
    return tmp;
  }

  /**
   * 函数功能：单色位图 转字节流
   * <p/>
   * 高度纵向每8个像素点为一周期 遍历纵向点
   *
   * @param bitmap 位图对象
   * @return byte[]
   */
  public static byte[] pic2PxPoint(Bitmap bitmap) {
    long start = System.currentTimeMillis();
    int k = 0;

    byte[] tmp = new byte[ 16290 ];
    for( int j = 0; j < 15; j++ ) {
      tmp[k++] = 0x1B;
      tmp[k++] = 0x2A;
      tmp[k++] = 33; // 24点密度
      tmp[k++] = (byte)( 360 % 256 ); // 计算获取nL nH
      tmp[k++] = (byte)( 360 / 256 ); // 计算获取nL nH

      for( int i = 0; i < 360; i++ ) {

        for( int m = 0; m < 3; m++ ) {
          byte[] bytes = new byte[ 8 ];
          for( int n = 0; n < 8; n++ ) {
            // The 8 rows are stored bottom first because changePointPx1 puts bytes[i] into bit i.
            // The top row still ends up in bit 7, giving the same bytes as draw2PxPoint.
            bytes[n] = px2Byte(i, j * 24 + m * 8 + 7 - n, bitmap);
          }
          tmp[k++] = (byte)changePointPx1(bytes);
        }
      }
      tmp[k++] = 10;//换行
    }
    Log.i("TAG", "str:" + ( System.currentTimeMillis() - start ));
    return tmp;
  }

  /**
   * Returns 1 (print a dot) when gray is below 128, else 0. Alpha is ignored. Example: pure red
   * (255, 0, 0) gives gray 76 and returns 1, while white returns 0.
   */
  public static byte px2Byte(int x, int y, Bitmap bitmap) {
    int pixel = bitmap.getPixel(x, y);
    int red = ( pixel & 0x00ff0000 ) >> 16; // 取高两位
    int green = ( pixel & 0x0000ff00 ) >> 8; // 取中两位
    int blue = pixel & 0x000000ff; // 取低两位
    int gray = RGB2Gray(red, green, blue);
    if( gray < 128 ) {
      return 1;
    } else {
      return 0;
    }
  }

  private static int RGB2Gray(int r, int g, int b) {
    // The weights add up to 1, so the truncated result stays within 0 to 255.
    return (int)( 0.29900 * r + 0.58700 * g + 0.11400 * b );  //灰度转化公式
  }

  /**
   * Prints each pixel's red, green and blue values joined with no separator, then returns null.
   */
  public byte[] getPicPx(Bitmap bitmap) {
    int[] pixels = new int[ bitmap.getWidth() * bitmap.getHeight() ];
    bitmap.getPixels(pixels,
        0,
        bitmap.getWidth(),
        0,
        0,
        bitmap.getWidth(),
        bitmap.getHeight());

    for( int i = 0; i < pixels.length; i++ ) {
      int clr = pixels[i];
      int red = ( clr & 0x00ff0000 ) >> 16; // 取高两位
      int green = ( clr & 0x0000ff00 ) >> 8; // 取中两位
      int blue = clr & 0x000000ff; // 取低两位
      System.out.println("" + red + "" + green + "" + blue);
    }

    return null;
  }

  /**
   * A malformed URL or an I/O failure is printed and yields null. Data that BitmapFactory cannot
   * decode also yields null.
   */
  public Bitmap returnBitMap(String url) {
    URL myFileUrl = null;
    Bitmap bitmap = null;
    try {
      myFileUrl = new URL(url);
    } catch( MalformedURLException e ) {
      e.printStackTrace();
    }
    if( myFileUrl == null ) {
      return null;
    }
    try {
      HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();
      conn.setDoInput(true);
      conn.connect();
      InputStream is = conn.getInputStream();
      bitmap = BitmapFactory.decodeStream(is);
      is.close();
    } catch( IOException e ) {
      e.printStackTrace();
    }
    return bitmap;
  }

  /**
   * Stretches the whole source onto a white 360x360 canvas without keeping its aspect ratio. The
   * white fill makes transparent areas print as paper. A 720x360 image is squeezed only
   * horizontally.
   */
  public static Bitmap compressPic(Bitmap bitmap) {
    int bitmapWidth = bitmap.getWidth();
    int bitmapHeight = bitmap.getHeight();
    Bitmap bit = Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bit);
    canvas.drawColor(Color.WHITE);
    Rect from = new Rect(0, 0, bitmapWidth, bitmapHeight);
    Rect to = new Rect(0, 0, 360, 360);
    canvas.drawBitmap(bitmap, from, to, null);
    return bit;
  }

  /**
   * Matrix scaling to 360x360 with filtering. Unlike compressPic, transparent pixels stay
   * transparent.
   */
  public static Bitmap compressBitmap(Bitmap bmp) {
    int width = bmp.getWidth();
    int height = bmp.getHeight();
    float wScale = 360f / width;
    float hScale = 360f / height;
    Matrix matrix = new Matrix();
    matrix.postScale(wScale, hScale);
    return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
  }

  /**
   * bytes[0] becomes the least significant bit, so {1,0,0,0,0,0,0,1} gives 129. Values other than
   * 1 leave their bit clear.
   */
  public static int changePointPx1(byte[] bytes) {
    int sum = 0;
    for( int i = 0; i < bytes.length; i++ ) {
      if( bytes[i] == 1 ) {
        sum = sum | ( 1 << i );
      }
    }
    return sum;
  }

  /**
   * Packs a[0] into bit 7 down to a[7] into bit 0 by doubling and adding. {1,0,0,0,0,0,0,1} gives
   * 0x81, returned as the byte -127.
   */
  public byte changePointPx(byte[] a) {
    byte bytes = 0;
    for( int i = 0; i < 8; i++ ) {
      bytes += bytes + a[i];
    }
    return bytes;
  }

  /**
   * Each image overlaps the previous one by 48 pixels, and later images are drawn on top. Height
   * comes from bitmap1. Three 288-pixel squares give 3 * 288 - 96 = 768 pixels of width.
   */
  public static Bitmap mBitmapMerge(Bitmap bitmap1, Bitmap bitmap2, Bitmap bitmap3) {
    Bitmap bmp = Bitmap.createBitmap(bitmap1.getWidth() + bitmap2.getWidth() + bitmap3.getWidth() - 96,
        bitmap1.getHeight(),
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    canvas.drawBitmap(bitmap1, 0, 0, null);
    canvas.drawBitmap(bitmap2, bitmap1.getWidth() - 48, 0, null);
    canvas.drawBitmap(bitmap3, bitmap1.getWidth() + bitmap2.getWidth() - 96, 0, null);
    return bmp;
  }

  public static Bitmap mBitmapMerge(Bitmap[] bitmaps) {
    // An empty array yields null, and a single image is returned as the same object.
    if( bitmaps.length == 0 ) return null;
    else if( bitmaps.length == 1 ) return bitmaps[0];
    int width = bitmaps[0].getWidth();
    int height = bitmaps[0].getHeight();
    int p = 0;
    int count = 0;
    // 相邻图片重叠48像素
    for( Bitmap bitmap : bitmaps ) {
      // Each image after the first adds its width less the 48-pixel overlap.
      p += bitmap.getWidth() - ( count > 0 ? 48 : 0 );
      count++;
    }
    Bitmap bmp = Bitmap.createBitmap(p, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    int left = 0;
    for( Bitmap bitmap : bitmaps ) {
      // Offsets use the first image's width: left * (width - 48). Three 288-pixel images land at
      // 0, 240 and 480.
      canvas.drawBitmap(bitmap, left * width - 48 * ( left ), 0, null);
      left++;
    }
    return bmp;
  }

  public static byte[] createQrBitmapByte(String cont) {
    // One code plus two blank 288-pixel squares gives a 768x288 image, which encodes to 12 bands.
    Bitmap bitmap = mBitmapMerge(createQrBitmap(cont),
        PicFromPrintUtils.createQrBitmap(""),
        PicFromPrintUtils.createQrBitmap(""));
    return draw2PxPointOther(bitmap);
  }

  public static byte[] createQrBitmapByte(String[ ] cont, int unit) {
    // 如果字符串数组长度
    if( cont.length == 0 ) {
      return new byte[ ]{ 0 };
    }
    // 创建图片数组
    Bitmap[ ] bitmaps = new Bitmap[cont.length];
    for( int i = 0, len = cont.length; i < len; i++ ) {
      // 根据索引位置创建对应图片
      bitmaps[i] = createQrBitmap(cont[i], unit);
    }
    Bitmap bitmap = mBitmapMerge(bitmaps);

    return draw2PxPointOther(bitmap);
  }

  public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
    // 获得图片的宽高
    int width = bm.getWidth();
    int height = bm.getHeight();

    // 计算缩放比例
    float scaleWidth = ( (float)newWidth ) / width;
    float scaleHeight = ( (float)newHeight ) / height;
    // When the source is larger than the target in swapped orientation, the scales are taken
    // against swapped sides. Example: 800x600 to 360x480 gives 360/600 and 480/800, both 0.6, and
    // a 480x360 result.
    if( width > newHeight && height > newWidth ) {
      scaleWidth = ( (float)newWidth ) / height;
      scaleHeight = ( (float)newHeight ) / width;
    }
    // 取得想要缩放的matrix参数
    Matrix matrix = new Matrix();
    matrix.postScale(scaleWidth, scaleHeight);
    // 得到新的图片
    return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
  }

  public static Bitmap createQrBitmap(String contents) {
    return createQrBitmap(contents, 12);
  }

  //生成二维码
  public static Bitmap createQrBitmap(String contents, int unit) {
    // A multiple of 24 fills whole print bands with no padding rows. The default unit of 12 gives
    // 288 pixels.
    int side = unit * 24;
    // Null or empty contents skip encoding and fall through to the blank square below.
    if( contents != null && !"".equals(contents) ) {
      if( contents.length() < 1 ) {
        return null;
      }
      //生成二维码的方式比较多种，这里只提供了一种    
      Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
      hints.put(EncodeHintType.CHARACTER_SET, "utf-8"); //内容所使用编码  
      BitMatrix matrix = null;
      try {
        //参数顺序分别为：编码内容，编码类型，生成图片宽度，生成图片高度，设置参数    
        matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, side, side, hints);
      } catch( WriterException e ) {
        // An encoding failure surfaces as an unchecked IllegalArgumentException that wraps the
        // WriterException.
        throw new IllegalArgumentException(e);
      }
      int width = side;
      int height = side;
      //生成黑白二维码
      int[ ] pixels = new int[ width * height ];
      for( int y = 0; y < height; y++ ) {
        for( int x = 0; x < width; x++ ) {
          if( matrix.get(x, y) ) {
            // Opaque black and white make px2Byte return exactly 1 for set modules and 0 for the
            // rest.
            pixels[ y * width + x ] = 0xff000000;
          } else {
            pixels[ y * width + x ] = 0xffffffff;
          }
        }
      }

      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
      return bitmap;
    }
    // 空内容: 同样大小的白色方块
    Bitmap blank = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
    blank.eraseColor(Color.WHITE);
    return blank;
  }

  /**
   * Packs each column in 8-row groups; any pixel that is not pure white sets a bit, and the top
   * row of a group is bit 7. The packed bytes are then cut into 322-byte runs, each sent as an ESC
   * * command.
   */
  public static byte[] getReadBitMapBytes(Bitmap btm) {
    btm = Bitmap.createBitmap(btm);
    int width = btm.getWidth();
    int height = btm.getHeight();
    System.out.println("width=" + width + ", height=" + height);
    // 24像素高度分成3字节
    int base = ( ( height - 1 ) / 8 + 1 ) * width;
    byte temp[] = new byte[ base ];
    int[ ] pixels = new int[ width * height ];

    btm.getPixels(pixels, 0, width, 0, 0, width, height);

    for( int i = 0; i < height; i++ ) {
      for( int j = 0; j < width; j++ ) {
        int rgb = pixels[width * i + j];
        int r = Color.red(rgb);
        int g = Color.green(rgb);
        int b = Color.blue(rgb);
        if( ( r != 255 ) || ( g != 255 ) || ( b != 255 ) ) {
          int m = i / 8;
          // Group m occupies a contiguous run of width bytes, one per column.
          temp[j + width * m] |= 128 >> ( i - m * 8 );
        }
      }
    }
    byte bData[] = new byte[ 322 ];
    ByteArrayOutputStream output = new ByteArrayOutputStream();

    // 5 header bytes, 322 data bytes and CR LF make 329 bytes per command. nL 0x42 with nH 0x01
    // encodes 66 + 256 = 322 dots.
    byte d0[] = new byte[ bData.length + 7 ];
    int count = 0;
    int w = 0;
    for( int i = 0; i < temp.length; i++ ) {
      //将非长度整数倍的最后内容作忽略处理
      bData[w++] = temp[i];
      if( bData.length == w ) {
        // At most 40 commands are written. Further full runs and any trailing partial run are
        // dropped.
        if( count < 40 ) {
          // ESC *
          d0[0] = 0x1B;
          d0[1] = 0x2A;
          d0[2] = 0x01;
          // nL ,nH [数据点的个数 = nL + (256 x nH)]
          d0[3] = 0x42;
          d0[4] = 0x01;
          // 数据内容
          System.arraycopy(bData, 0, d0, 5, bData.length);
          // add a line at the bottom
          d0[d0.length - 2] = '\r';
          d0[d0.length - 1] = '\n';
          // write it to the OutputStream   
          output.write(d0, 0, d0.length);
          try {
            output.flush();
          } catch( IOException e ) {
            e.printStackTrace();
          }
          count++;
        }
        w = 0;
      }
    }
    return output.toByteArray();
  }

  /**
   * Works for any size. Line spacing is first set to zero so consecutive bands print without gaps,
   * and rows below the bitmap are padded as paper.
   */
  public static byte[] draw2PxPointOther(Bitmap bitmap) {
    //先设置一个足够大的size
    int size = bitmap.getWidth() * ( ( bitmap.getHeight() + 23 ) / 24 * 24 ) / 8 + 1000;
    byte[] tmp = new byte[ size ];
    int k = 0;
    //设置行距为0的指令
    tmp[k] = 0x1B;
    tmp[ ++k ] = 0x33;
    tmp[ ++k ] = 0;
    k += 1;
    // Comparing with height / 24f runs ceil(height / 24) bands. A height of 300 gives 13 bands,
    // the last with 12 padded rows.
    for( int j = 0; j < bitmap.getHeight() / 24f; j++ ) {
      tmp[k++] = 0x1B;
      tmp[k++] = 0x2A;
      // 24点密度
      tmp[k++] = 33;
      // For a width of 768, nL is 0 and nH is 3.
      tmp[k++] = (byte)( bitmap.getWidth() % 256 ); //nL
      tmp[k++] = (byte)( bitmap.getWidth() / 256 ); //nH
      for( int i = 0; i < bitmap.getWidth(); i++ ) {
        for( int m = 0; m < 3; m++ ) {
          for( int n = 0; n < 8; n++ ) {
            // 位图下方的点为白色
            byte b = j * 24 + m * 8 + n < bitmap.getHeight() ? px2Byte(i, j * 24 + m * 8 + n, bitmap) : 0;
            tmp[k] += tmp[k] + b;

          }
          k++;

        }

      }
      tmp[k++] = 10;//换行
    }
    return tmp;
  }

}
