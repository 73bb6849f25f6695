// Replacement for the PDF toolkit's FDF document, over PDFBox's FDFDocument.
package com.adobe.internal.pdftoolkit.services.fdf;

import com.adobe.internal.io.ByteReader;
import com.adobe.internal.io.ByteWriter;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import java.io.IOException;
import java.io.OutputStream;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdfparser.FDFParser;

public class FDFDocument {
    private final org.apache.pdfbox.pdmodel.fdf.FDFDocument fdf;

    FDFDocument(org.apache.pdfbox.pdmodel.fdf.FDFDocument fdf) {
        this.fdf = fdf;
    }

    public static FDFDocument newInstance(ByteReader reader) throws PDFException {
        byte[] bytes;
        try {
            bytes = reader.getInputStream().readAllBytes();
        } catch (IOException e) {
            throw new PDFIOException("The FDF data could not be read", e);
        }
        try {
            // parsed over the bytes, which stay readable: PDFBox reads FDF objects lazily
            return new FDFDocument(new FDFParser(new RandomAccessReadBuffer(bytes)).parse());
        } catch (IOException e) {
            throw new PDFInvalidDocumentException("The data is not a valid FDF document: " + e.getMessage(), e);
        }
    }

    public void save(ByteWriter out) throws PDFException {
        try {
            OutputStream os = out.getOutputStream();
            fdf.save(os);
            os.flush();
        } catch (IOException e) {
            throw new PDFIOException("The FDF document could not be saved", e);
        }
    }

    public void close() throws IOException {
        fdf.close();
    }

    public org.apache.pdfbox.pdmodel.fdf.FDFDocument getFdf() {
        return fdf;
    }
}
