// Stand-in for MuPDF's MuPDFCore: opens and draws PDF pages through Apache PDFBox.
package com.artifex.mupdfdemo;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Holds one PDFBox document open until onDestroy; drawPage scales the crop box to pageW by pageH,
 * shifts by the patch origin, and copies the white-backed ARGB patch into a Bitmap.
 */
public class MuPDFCore {
    private final PDDocument document;

    public MuPDFCore(String path) throws IOException {
        document = PDDocument.load(new File(path));
    }

    public int countPages() {
        return document.getNumberOfPages();
    }

    /** The page's size in points. */
    public PointF getPageSize(int page) {
        PDRectangle box = document.getPage(page).getCropBox();
        return new PointF(box.getWidth(), box.getHeight());
    }

    /** The patch at (patchX, patchY) of the page drawn at pageW x pageH on white. */
    public Bitmap drawPage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        PointF size = getPageSize(page);
        BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, patchW, patchH);
        graphics.translate(-patchX, -patchY);
        try {
            new PDFRenderer(document).renderPageToGraphics(page, graphics, pageW / size.x, pageH / size.y);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            graphics.dispose();
        }
        int[] pixels = image.getRGB(0, 0, patchW, patchH, null, 0, patchW);
        return Bitmap.createBitmap(pixels, patchW, patchH, Bitmap.Config.ARGB_8888);
    }

    public void onDestroy() {
        try {
            document.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
