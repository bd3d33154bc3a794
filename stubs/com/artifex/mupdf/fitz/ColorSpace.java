// Stand-in for MuPDF's fitz (a renderer, not served).
package com.artifex.mupdf.fitz;

public class ColorSpace {
  public static final ColorSpace DeviceRGB = new ColorSpace();
}
