// Stand-in for MuPDF's fitz (a renderer, not served).
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class Page {
  final Document document;
  final int number;

  Page(Document document, int number) {
    this.document = document;
    this.number = number;
  }

  public Rect getBounds() {
    PDRectangle box = document.pdf.getPage(number).getCropBox();
    if (document.pdf.getPage(number).getRotation() % 180 != 0) {
      return new Rect(0, 0, box.getHeight(), box.getWidth());
    }
    return new Rect(0, 0, box.getWidth(), box.getHeight());
  }

  public DisplayList toDisplayList() {
    return new DisplayList(this);
  }

  /**
   * This is empty here, whereas MuPDF's destroy frees the page's native memory.
   */
  public void destroy() {}
}
