/*
 * Drives the pdfz channel over a two-page PDF built with PDFBox and decodes rendered pages with
 * BitmapFactory. The plug-in keeps the open document between calls, so openPDF must come before
 * counting, sizing or rendering. After closePDF, those calls fail.
 */
package com.example.pdfz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.example.TestHost;

import java.io.File;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfzPluginTest {
    private final TestHost host = new TestHost();

    /** Two pages: 200x300 with a red box at (20, 30) to (70, 80) from the top left, and 600x400. */
    private static String twoPages() throws Exception {
        File file = File.createTempFile("two", ".pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage first = new PDPage(new PDRectangle(200, 300));
            document.addPage(first);
            try (PDPageContentStream content = new PDPageContentStream(document, first)) {
                content.setNonStrokingColor(java.awt.Color.RED);
                // PDF space starts at the bottom left, so y 220 to 270 on a 300-high page is 30 to
                // 80 from the top.
                content.addRect(20, 220, 50, 50);
                content.fill();
            }
            document.addPage(new PDPage(new PDRectangle(600, 400)));
            document.save(file);
        }
        return file.getPath();
    }

    private Bitmap render(int page, double scale) {
        // page goes as an Integer and scale as a Double, as the plug-in casts them.
        byte[] jpeg = (byte[]) host.call("pdfz", "renderPDFPage", "page", page, "scale", scale);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void opensCountsSizesRendersAndCloses() throws Exception {
        // Each successful state change answers the integer 1.
        assertEquals(1, host.call("pdfz", "openPDF", "path", twoPages()));
        assertEquals(2, host.call("pdfz", "getPDFPageCount"));
        assertEquals(Map.of("width", 200, "height", 300), host.call("pdfz", "getPDFPageSize", "page", 0));
        assertEquals(Map.of("width", 600, "height", 400), host.call("pdfz", "getPDFPageSize", "page", 1));
        assertEquals(1, host.call("pdfz", "openPDFPage", "page", 0));

        // Scale 2 on a 200x300 page gives 400x600 pixels.
        Bitmap first = render(0, 2.0);
        assertEquals(400, first.getWidth());
        assertEquals(600, first.getHeight());
        // (90, 110) is page point (45, 55), inside the red box.
        int box = first.getPixel(90, 110);
        assertTrue(Integer.toHexString(box), Color.red(box) > 200 && Color.green(box) < 60 && Color.blue(box) < 60);
        // ORing with 0x0F0F0F lets each channel be anywhere from 240 to 255 and still equal opaque
        // white; (300, 400) is page point (150, 200), outside the box.
        assertEquals(Color.WHITE, first.getPixel(300, 400) | 0x0F0F0F);

        assertEquals(800, render(0, 4.0).getWidth());
        Bitmap capped = render(1, 4.0);
        // 600x400 at scale 4 would be 2400x1600, yet the answer is 1800x1200. Page 0 at scale 4 is
        // not reduced, so the limit is on the rendered size, not on the scale.
        assertEquals(1800, capped.getWidth());
        assertEquals(1200, capped.getHeight());

        assertEquals(1, host.call("pdfz", "closePDFPage", "page", 0));
        assertEquals(1, host.call("pdfz", "closePDF"));
    }

    @Test
    public void badCallsAnswerErrors() throws Exception {
        // Closing with nothing open still answers 1.
        assertEquals(1, host.call("pdfz", "closePDF"));
        assertThrows(NullPointerException.class, () -> host.call("pdfz", "getPDFPageCount"));
        assertThrows(RuntimeException.class, () -> host.call("pdfz", "openPDF", "path", "/no/such.pdf"));
        host.call("pdfz", "openPDF", "path", twoPages());
        // Without a page argument the size and render calls throw ClassCastException.
        assertThrows(ClassCastException.class, () -> host.call("pdfz", "getPDFPageSize"));
        assertThrows(ClassCastException.class, () -> host.call("pdfz", "renderPDFPage", "scale", 1.0));
    }
}
