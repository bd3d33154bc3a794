// Stand-in for MuPDF's fitz (a renderer, not served): an RGB raster saved with ImageIO.
package com.artifex.mupdf.fitz;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class Pixmap {
  final BufferedImage image;

  /**
   * The colour space is ignored here and the raster is always RGB, whereas MuPDF builds the pixmap
   * in the colour space it is given.
   */
  public Pixmap(ColorSpace colorSpace, Rect bounds) {
    image = new BufferedImage(Math.max(1, Math.round(bounds.x1 - bounds.x0)),
        Math.max(1, Math.round(bounds.y1 - bounds.y0)), BufferedImage.TYPE_INT_RGB);
  }

  public void clear(int value) {
    int[] row = new int[image.getWidth()];
    Arrays.fill(row, 0xFF000000 | value << 16 | value << 8 | value);
    for (int y = 0; y < image.getHeight(); y++) {
      image.setRGB(0, y, row.length, 1, row, 0, row.length);
    }
  }

  public int getWidth() {
    return image.getWidth();
  }

  public int getHeight() {
    return image.getHeight();
  }

  public int[] getPixels() {
    return image.getRGB(0, 0, getWidth(), getHeight(), null, 0, getWidth());
  }

  public void saveAsPNG(String filename) {
    try {
      ImageIO.write(image, "png", new File(filename));
    } catch (IOException e) {
      throw new RuntimeException("cannot save " + filename, e);
    }
  }

  public void destroy() {}
}
