// Stand-in for MuPDF's fitz (a renderer, not served): draws into a Pixmap.
package com.artifex.mupdf.fitz;

public class DrawDevice {
  final Pixmap pixmap;

  public DrawDevice(Pixmap pixmap) {
    this.pixmap = pixmap;
  }

  public void close() {}
}
