// Stand-in for MuPDF's fitz (a renderer, not served): an affine matrix [a b c d e f].
package com.artifex.mupdf.fitz;

public class Matrix {
  public float a = 1, b, c, d = 1, e, f;

  public static Matrix Identity() {
    return new Matrix();
  }

  public Matrix scale(float sx, float sy) {
    a *= sx;
    b *= sx;
    c *= sy;
    d *= sy;
    return this;
  }
}
