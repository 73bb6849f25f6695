// Replacement for the JBIG2 decoder, over jbig2-imageio's JBIG2ImageReader: decodes PDF-embedded
// JBIG2 data (no file header), with optional global segments, into page bitmaps.
package org.jpedal.jbig2;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import org.apache.pdfbox.jbig2.JBIG2ImageReader;
import org.apache.pdfbox.jbig2.JBIG2ImageReaderSpi;

public class JBIG2Decoder {
    private byte[] globals;
    private final List<JBIG2Bitmap> pages = new ArrayList<>();

    public void setGlobalData(byte[] data) {
        globals = data;
    }

    public void decodeJBIG2(JBIG2Data data) throws IOException, JBIG2Exception {
        pages.clear();
        // As PDFBox does: the global segments first, then the page's.
        ByteArrayInputStream page = new ByteArrayInputStream(data.getData());
        JBIG2ImageReader reader = new JBIG2ImageReader(new JBIG2ImageReaderSpi());
        try (ImageInputStream in = new MemoryCacheImageInputStream(globals == null ? page
                : new SequenceInputStream(new ByteArrayInputStream(globals), page))) {
            reader.setInput(in);
            int count = reader.getNumImages(true);
            if (count < 1) {
                throw new JBIG2Exception("The JBIG2 data holds no page");
            }
            for (int i = 0; i < count; i++) {
                pages.add(pack(reader.read(i, reader.getDefaultReadParam())));
            }
        } catch (RuntimeException e) {
            throw new JBIG2Exception("The JBIG2 data could not be decoded: " + e.getMessage(), e);
        } finally {
            reader.dispose();
        }
    }

    /** The decoded page (0-based), or null when there is no such page. */
    public JBIG2Bitmap getPageAsJBIG2Bitmap(int pageIndex) {
        return pageIndex >= 0 && pageIndex < pages.size() ? pages.get(pageIndex) : null;
    }

    /** Packs an image into JBIG2 rows: a dark pixel is a set bit. */
    private static JBIG2Bitmap pack(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int stride = (w + 7) / 8;
        byte[] rows = new byte[stride * h];
        int[] rgb = new int[w];
        for (int y = 0; y < h; y++) {
            image.getRGB(0, y, w, 1, rgb, 0, w);
            for (int x = 0; x < w; x++) {
                int p = rgb[x];
                int luminance = ((p >> 16 & 0xff) * 299 + (p >> 8 & 0xff) * 587 + (p & 0xff) * 114) / 1000;
                if (luminance < 128) {
                    rows[y * stride + x / 8] |= (byte) (0x80 >> (x & 7));
                }
            }
        }
        return new JBIG2Bitmap(rows);
    }
}
