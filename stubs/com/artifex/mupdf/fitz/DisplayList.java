// Stand-in for MuPDF's fitz (a renderer, not served): replays a page with PDFBox's renderer.
package com.artifex.mupdf.fitz;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.IOException;

import org.apache.pdfbox.rendering.RenderDestination;

public class DisplayList {
  private final Page page;

  DisplayList(Page page) {
    this.page = page;
  }

  /**
   * The cookie is ignored here, whereas MuPDF uses it to report progress and to abort a run.
   */
  public void run(DrawDevice device, Matrix ctm, Rect scissor, Object cookie) {
    Graphics2D g = device.pixmap.image.createGraphics();
    try {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setBackground(java.awt.Color.WHITE);
      g.clipRect((int) scissor.x0, (int) scissor.y0, (int) (scissor.x1 - scissor.x0), (int) (scissor.y1 - scissor.y0));
      g.transform(new java.awt.geom.AffineTransform(ctm.a, ctm.b, ctm.c, ctm.d, ctm.e, ctm.f));
      page.document.renderer.renderPageToGraphics(page.number, g, 1f, 1f, RenderDestination.EXPORT);
    } catch (IOException e) {
      throw new RuntimeException("cannot render page " + page.number, e);
    } finally {
      g.dispose();
    }
  }

  public void destroy() {}
}
