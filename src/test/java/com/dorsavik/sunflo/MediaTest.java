/*
 * Runs the media native modules under Robolectric against real files in a temporary folder. It
 * covers image stitching, cropping, scaling, base64 and rotation, then document corner detection
 * and perspective crop. It also covers album listing, paging, thumbnails and copying over an
 * SQL-backed fake media store, PDF to PNG conversion with progress and cancellation, and the PDF
 * preview activity. Each test gets a fresh React context whose listener records emitted events as
 * text.
 */
package com.dorsavik.sunflo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.altavan.ImageStitchModule;
import com.altavan.ImageStitchPackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.obvetro.modules.MuPdfModule;
import com.obvetro.scanner.act.PdfPreviewActivity;
import com.obvetro.util.opencv.OcvImageProcessModule;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import reader.NativeReaderPackage;
import reader.NativeScannerPackage;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private ReactApplicationContext context;
  /**
   * A copy-on-write list, since progress events may be added from a worker thread while the test
   * reads.
   */
  private final List<String> events = new CopyOnWriteArrayList<>();

  @Before
  public void setUp() {
    context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    // Each event is stored as its name and the payload's text form, which is what the progress
    // assertion compares against.
    context.addJSListener((method, args) -> events.add(args[0] + " " + args[1]));
  }

  /**
   * Writes a solid-colour JPEG at quality 95 and returns its plain path. A name with a folder
   * needs that folder created first.
   */
  private String jpeg(String name, int width, int height, int color) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    File file = tmp.newFile(name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
    return file.getPath();
  }

  @Test
  @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
  public void stitchesImagesAndEditsThem() throws Exception {
    ImageStitchModule stitch = (ImageStitchModule) new ImageStitchPackage().createNativeModules(context).get(0);
    JavaOnlyArray images = new JavaOnlyArray();
    images.pushString(jpeg("a.jpg", 3000, 200, Color.RED));
    // The second image is passed as a file URL, so both path forms are covered.
    images.pushString("file://" + jpeg("b.jpg", 3000, 300, Color.BLUE));
    File out = new File(tmp.getRoot(), "out/stitched.jpg");
    TestPromise stitched = new TestPromise();
    stitch.stitchImages(images, out.getPath(), stitched);
    assertEquals("file://" + out.getPath(), stitched.await().value);
    Bitmap result = BitmapFactory.decodeFile(out.getPath());
    assertEquals(3000, result.getWidth());
    // Heights add while the shared width stays: 200 + 300 = 500. So y 100 lies in the red part and
    // y 350 in the blue one.
    assertEquals(500, result.getHeight());
    assertTrue(Color.red(result.getPixel(1500, 100)) > 200);
    assertTrue(Color.blue(result.getPixel(1500, 350)) > 200);

    // An unreadable image between two good ones is skipped, and both good ones are drawn.
    JavaOnlyArray withBroken = new JavaOnlyArray();
    withBroken.pushString(images.getString(0));
    withBroken.pushString(new File(tmp.getRoot(), "missing.jpg").getPath());
    withBroken.pushString(images.getString(1));
    TestPromise skipped = new TestPromise();
    stitch.stitchImages(withBroken, out.getPath(), skipped);
    skipped.await();
    // Blue at y 350 shows that the image after the missing one was still drawn.
    assertTrue(Color.blue(BitmapFactory.decodeFile(out.getPath()).getPixel(1500, 350)) > 200);

    TestPromise empty = new TestPromise();
    stitch.stitchImages(new JavaOnlyArray(), out.getPath(), empty);
    // Passing no images at all rejects with code ERROR.
    assertEquals("ERROR", empty.await().code);

    String photo = images.getString(0);
    TestPromise crop = new TestPromise();
    File cropped = new File(tmp.getRoot(), "crop.jpg");
    stitch.cropImageByRatio(photo, 0.5, 0.5, 0.9, 0.25, cropped.getPath(), crop);
    crop.await();
    Bitmap c = BitmapFactory.decodeFile(cropped.getPath());
    // On the 3000 by 200 photo, these four ratios must give a 1500 by 50 crop.
    assertEquals(1500, c.getWidth());
    assertEquals(50, c.getHeight());

    TestPromise small = new TestPromise();
    stitch.getLocalBMP(images.getString(1), 150, 150, new File(tmp.getRoot(), "s.jpg").getPath(), small);
    // The scale makes the pixel area match 150 by 150: 22500 / (3000 × 300) = 1/40. Each side
    // therefore scales by 1/√40 ≈ 0.158, giving about 474 by 47.
    assertEquals(1 / Math.sqrt(40), ((ReadableMap) small.await().value).getDouble("ratio"), 0.001);

    TestPromise base64 = new TestPromise();
    stitch.getBitmapBase64(photo, 80, base64);
    byte[] bytes = android.util.Base64.decode((String) base64.await().value, 0);
    // The base64 JPEG keeps the full 3000 px width.
    assertEquals(3000, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());

    TestPromise set = new TestPromise();
    stitch.setImageRotation(photo, -90, set);
    // -90 is reported as 270, and a separate read of the same file returns the stored 270.
    assertEquals(270, set.await().value);
    TestPromise get = new TestPromise();
    stitch.getImageRotation(photo, get);
    assertEquals(270, get.await().value);
  }

  @Test
  public void detectsDocumentCornersAndStraightensCrop() throws Exception {
    OcvImageProcessModule ocv = (OcvImageProcessModule) new NativeScannerPackage().createNativeModules(context).get(0);
    // A black 600 by 400 frame with a white tilted quadrilateral whose corners are known.
    Mat image = Mat.zeros(400, 600, org.opencv.core.CvType.CV_8UC3);
    Imgproc.fillConvexPoly(image, new MatOfPoint(new Point(100, 80), new Point(500, 60), new Point(520, 330),
        new Point(90, 350)), new Scalar(255, 255, 255));
    File source = tmp.newFile("doc.png");
    Imgcodecs.imwrite(source.getPath(), image);

    TestPromise detected = new TestPromise();
    ocv.detectDocumentPoints("file://" + source.getPath(), detected);
    ReadableMap result = (ReadableMap) detected.await().value;
    assertEquals(600, result.getInt("frameWidth"));
    JavaOnlyArray points = (JavaOnlyArray) ((JavaOnlyMap) result).get("points");
    assertEquals(4, points.size());
    // Corners must come back top-left, top-right, bottom-right, bottom-left, each within 6 px.
    double[][] expected = {{100, 80}, {500, 60}, {520, 330}, {90, 350}};
    for (int i = 0; i < 4; i++) {
      assertEquals(expected[i][0], points.getMap(i).getDouble("x"), 6);
      assertEquals(expected[i][1], points.getMap(i).getDouble("y"), 6);
    }

    File output = new File(tmp.getRoot(), "out/flat.jpg");
    TestPromise cropped = new TestPromise();
    ocv.cropAndTransform(source.getPath(), points, 600, 400, output.getPath(), cropped);
    assertEquals("file://" + output.getPath(), cropped.await().value);
    Mat flat = Imgcodecs.imread(output.getPath());
    // The expected size follows the longer of each pair of opposite edges. Top ≈ 400.5 and bottom
    // ≈ 430.5 give width 431; left ≈ 270.2 and right ≈ 270.7 give height about 270.
    assertEquals(431, flat.width(), 6);
    assertEquals(270, flat.height(), 6);
    // The centre of the flattened output must be white, since it comes from inside the
    // quadrilateral.
    assertTrue(flat.get(flat.height() / 2, flat.width() / 2)[0] > 200);

    TestPromise blank = new TestPromise();
    ocv.detectDocumentPoints("", blank);
    // An empty path rejects with code ERROR.
    assertEquals("ERROR", blank.await().code);
  }

  /** The media store as a provider over an in-memory table, answering queries with real SQL. */
  public static class MediaProvider extends android.content.ContentProvider {
    /**
     * In-memory database, one per provider instance; create(null) keeps nothing on disk.
     */
    final android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.create(null);

    @Override public boolean onCreate() {
      // Tests fill only some of these columns; the rest stay null.
      db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER, _data TEXT, mime_type TEXT,"
          + " date_modified INTEGER, width INTEGER, height INTEGER, _size INTEGER, bucket_display_name TEXT,"
          + " _display_name TEXT, bucket_id INTEGER, duration INTEGER)");
      return true;
    }

    @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
        String[] args, String sort) {
      // The URI is ignored: every query runs against the one files table with the caller's
      // projection, selection and sort.
      return db.query("files", projection, selection, args, null, null, sort);
    }

    @Override public String getType(android.net.Uri uri) {
      // Every URI reports image/jpeg, whatever the row holds.
      return "image/jpeg";
    }

    @Override public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode)
        throws java.io.FileNotFoundException {
      // The last path segment is used as the row id, and that row's _data path is opened
      // read-only.
      String path = android.database.DatabaseUtils.stringForQuery(db, "SELECT _data FROM files WHERE _id = ?",
          new String[] {uri.getLastPathSegment()});
      return android.os.ParcelFileDescriptor.open(new File(path), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
      // Writes are not supported; insert, delete and update change nothing.
      return null;
    }

    @Override public int delete(android.net.Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection,
        String[] args) {
      return 0;
    }
  }

  @Test
  @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
  public void albumListsDirectoriesPagesMediaMakesThumbnailsAndCopies() throws Exception {
    com.obvetro.modules.AlbumModule album =
        (com.obvetro.modules.AlbumModule) new NativeScannerPackage().createNativeModules(context).get(1);
    MediaProvider store = Robolectric.setupContentProvider(MediaProvider.class, "media");
    tmp.newFolder("DCIM");
    tmp.newFolder("Pictures");
    String dcim = tmp.getRoot() + "/DCIM";
    // Columns are id, media type, path, MIME type, modification time and bucket. Type 3 is the
    // video and type 2 the audio file; v.mp4 and s.mp3 exist only as paths.
    Object[][] rows = {{1, 1, jpeg("DCIM/a.jpg", 40, 30, Color.RED), "image/jpeg", 100, "DCIM"},
        {2, 1, jpeg("Pictures/c.jpg", 400, 300, Color.GREEN), "image/jpeg", 300, "Pictures"},
        {3, 3, dcim + "/v.mp4", "video/mp4", 200, "DCIM"},
        {4, 2, dcim + "/s.mp3", "audio/mpeg", 400, "DCIM"}};
    for (Object[] row : rows) {
      store.db.execSQL("INSERT INTO files (_id, media_type, _data, mime_type, date_modified, bucket_display_name)"
          + " VALUES (?, ?, ?, ?, ?, ?)", row);
    }

    TestPromise directories = new TestPromise();
    album.getDirectories("all", directories);
    JavaOnlyArray dirs = (JavaOnlyArray) directories.await().value;
    // The audio row is left out. The all entry counts 3 items with row 2, modified last at 300, as
    // cover. DCIM counts the video and the image, with the video, modified at 200, as its cover.
    assertEquals(3, dirs.size());
    assertEquals("全部 3 content://media/external/images/media/2", dirs.getMap(0).getString("name") + " "
        + dirs.getMap(0).getInt("count") + " " + dirs.getMap(0).getString("coverUri"));
    // After the all entry, Pictures must come before DCIM.
    assertEquals(tmp.getRoot() + "/Pictures", dirs.getMap(1).getString("directoryPath"));
    assertEquals("DCIM 2 content://media/external/video/media/3", dirs.getMap(2).getString("name") + " "
        + dirs.getMap(2).getInt("count") + " " + dirs.getMap(2).getString("coverUri"));

    TestPromise page = new TestPromise();
    // A one-item page of DCIM from position 0 returns the newer video first and reports more to
    // come.
    album.loadMedia("all", dcim, 0, 1, page);
    ReadableMap first = (ReadableMap) page.await().value;
    assertEquals("video_3", ((JavaOnlyArray) ((JavaOnlyMap) first).get("items")).getMap(0).getString("id"));
    assertTrue(first.getBoolean("hasMore"));
    TestPromise images = new TestPromise();
    // An empty directory covers all directories. Of the two images, newest first, position 1 is
    // a.jpg and nothing follows.
    album.loadMedia("image", "", 1, 5, images);
    ReadableMap last = (ReadableMap) images.await().value;
    ReadableMap item = ((JavaOnlyArray) ((JavaOnlyMap) last).get("items")).getMap(0);
    assertEquals("a.jpg false", item.getString("fileName") + " " + last.getBoolean("hasMore"));

    JavaOnlyMap picture = new JavaOnlyMap();
    picture.putString("uri", "content://media/external/images/media/2");
    picture.putBoolean("isVideo", false);
    TestPromise thumbnail = new TestPromise();
    album.createThumbnail(picture, 100, thumbnail);
    Bitmap thumb = BitmapFactory.decodeFile(android.net.Uri.parse((String) thumbnail.await().value).getPath());
    // The shorter side becomes 100, so the 400 by 300 picture gives 133 by 100.
    assertEquals(133, thumb.getWidth());
    assertTrue(Color.green(thumb.getPixel(60, 40)) > 200);

    File copy = new File(tmp.getRoot(), "copy/c.jpg");
    TestPromise copied = new TestPromise();
    album.copyMediaToFile(picture.getString("uri"), copy.getPath(), copied);
    assertEquals("file://" + copy.getPath(), copied.await().value);
    // The copy must be exactly as long as the source file.
    assertEquals(new File(rows[1][2].toString()).length(), copy.length());
    TestPromise empty = new TestPromise();
    album.copyMediaToFile(" ", copy.getPath(), empty);
    // A blank URI rejects with COPY_MEDIA_FAILED.
    assertEquals("COPY_MEDIA_FAILED", empty.await().code);
  }

  /**
   * Saves a PDF of the given number of default-size pages into the temp folder. The page count is
   * in the name, so pdf(2) and pdf(40) do not clash.
   */
  private File pdf(int pages) throws Exception {
    File file = tmp.newFile("doc" + pages + ".pdf");
    try (PDDocument doc = new PDDocument()) {
      for (int i = 0; i < pages; i++) {
        // Black text at the top left of each page; the second page is turned by 90 degrees.
        PDPage page = new PDPage();
        page.setRotation(i == 1 ? 90 : 0);
        doc.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
          content.beginText();
          content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 60);
          content.newLineAtOffset(20, 720);
          content.showText("Page " + (i + 1));
          content.endText();
        }
      }
      doc.save(file);
    }
    return file;
  }

  /**
   * Counts dark samples on every second row and column, judging only the low byte of each ARGB
   * pixel, the blue channel, against 80.
   */
  private static int darkPixels(BufferedImage png) {
    int dark = 0;
    for (int y = 0; y < png.getHeight(); y += 2) {
      for (int x = 0; x < png.getWidth(); x += 2) {
        if ((png.getRGB(x, y) & 0xFF) < 80) dark++;
      }
    }
    return dark;
  }

  @Test
  public void convertsPdfPagesToPngWithProgressAndCancels() throws Exception {
    MuPdfModule mupdf = (MuPdfModule) new NativeReaderPackage().createNativeModules(context).get(0);
    TestPromise converted = new TestPromise();
    mupdf.convertPdf("file://" + pdf(2).getPath(), "t1", converted);
    ReadableMap result = (ReadableMap) converted.await().value;
    assertEquals(2, result.getInt("total"));
    JavaOnlyArray images = (JavaOnlyArray) ((JavaOnlyMap) result).get("images");
    BufferedImage first = ImageIO.read(new File(android.net.Uri.parse(images.getString(0)).getPath()));
    // The bottom centre of page one holds no text and must be opaque white.
    assertEquals(0xFFFFFFFF, first.getRGB(first.getWidth() / 2, first.getHeight() - 5));
    assertTrue(darkPixels(first) > 1000);
    BufferedImage turned = ImageIO.read(new File(android.net.Uri.parse(images.getString(1)).getPath()));
    // 2786 / 2153 ≈ 792 / 612, the portrait page's height over its width, which shows the
    // 90-degree rotation was applied.
    assertEquals(2786, turned.getWidth(), 2);
    assertEquals(2153, turned.getHeight(), 2);
    assertTrue(darkPixels(turned) > 1000);
    // One progress event per page, in order, each carrying the task id and the total.
    assertEquals(List.of("MuPdfConversionProgress {taskId=t1, current=1, total=2}",
        "MuPdfConversionProgress {taskId=t1, current=2, total=2}"), events);

    TestPromise cancelled = new TestPromise();
    mupdf.convertPdf(pdf(40).getPath(), "t2", cancelled);
    TestPromise cancel = new TestPromise();
    mupdf.cancelConvertPdf("t2", cancel);
    assertEquals(true, cancel.await().value);
    assertEquals("PDF_CONVERSION_CANCELLED", cancelled.await().code);
    TestPromise unknown = new TestPromise();
    mupdf.cancelConvertPdf("t2", unknown);
    // Once the task has ended, its id is unknown and a second cancel returns false.
    assertEquals(false, unknown.await().value);
  }

  @Test
  public void pdfPreviewShowsPagesAndReturnsResult() throws Exception {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfPreviewActivity.class)
        .putExtra("pdfPreviewSource", pdf(2).getPath());
    ActivityController<PdfPreviewActivity> controller = Robolectric.buildActivity(PdfPreviewActivity.class, intent).setup();
    PdfPreviewActivity activity = controller.get();
    TextView page = activity.findViewById(R.id.pdf_preview_page);
    // Pages render on a worker thread, so the main looper is idled for up to 20 seconds until the
    // page label reads 1/2.
    long end = System.currentTimeMillis() + 20000;
    while (!"1/2".equals(page.getText().toString()) && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertEquals("1/2", page.getText().toString());
    // The first child of the preview view is taken as the ScrollView, whose only child is the page
    // list.
    ScrollView scroll = (ScrollView) ((ViewGroup) activity.findViewById(R.id.pdf_preview_view)).getChildAt(0);
    while (((ViewGroup) scroll.getChildAt(0)).getChildCount() < 2 && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
    // Scrolling to the very bottom must move the label to 2/2.
    scroll.fullScroll(View.FOCUS_DOWN);
    assertEquals("2/2", page.getText().toString());
    assertEquals("PDF 预览", ((TextView) activity.findViewById(R.id.pdf_preview_title)).getText().toString());
    // Pressing convert must end with RESULT_OK.
    activity.findViewById(R.id.pdf_preview_convert).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

    PdfPreviewActivity back = Robolectric.buildActivity(PdfPreviewActivity.class, intent).setup().get();
    // Back ends with RESULT_CANCELED instead.
    back.onBackPressed();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    // A blank source finishes the activity at once with RESULT_CANCELED.
    PdfPreviewActivity blank = Robolectric.buildActivity(PdfPreviewActivity.class,
        new Intent().putExtra("pdfPreviewSource", " ")).setup().get();
    assertTrue(blank.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(blank).getResultCode());
  }
}
