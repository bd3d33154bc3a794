// Stand-in for MuPDF's fitz (a renderer, not served): opens a PDF with Apache PDFBox.
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

public class Document {
  final PDDocument pdf;
  final PDFRenderer renderer;

  private Document(PDDocument pdf) {
    this.pdf = pdf;
    this.renderer = new PDFRenderer(pdf);
  }

  /**
   * Only PDFs open here, through PDFBox, whereas MuPDF also opens formats such as XPS, EPUB and
   * images.
   */
  public static Document openDocument(String path) {
    try {
      return new Document(Loader.loadPDF(new File(path)));
    } catch (IOException e) {
      throw new RuntimeException("cannot open document: " + e.getMessage(), e);
    }
  }

  public int countPages() {
    return pdf.getNumberOfPages();
  }

  public Page loadPage(int number) {
    return new Page(this, number);
  }

  public void destroy() {
    try {
      pdf.close();
    } catch (IOException ignored) {
    }
  }
}
