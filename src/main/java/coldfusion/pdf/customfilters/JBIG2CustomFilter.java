/*
 * Decodes JBIG2-compressed PDF stream data through the toolkit's custom decode filter interface,
 * registered under the filter name "JBIG2Decode". decode buffers the whole input, applies optional
 * global segment bytes from the filter parameters, decodes with the jpedal decoder and returns the
 * first page's bitmap as an in-memory stream. Encoding with parameters and an extra object throws.
 */
package coldfusion.pdf.customfilters;

import coldfusion.util.IOUtils;

import com.adobe.internal.pdftoolkit.core.filter.FilterParams;
import com.adobe.internal.pdftoolkit.core.filter.spi.CustomDecodeFilter;
import com.adobe.internal.pdftoolkit.core.filter.spi.CustomEncodeFilter;
import com.adobe.internal.pdftoolkit.core.filter.spi.CustomFilterException;
import com.adobe.internal.pdftoolkit.core.types.ASName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jpedal.jbig2.JBIG2Data;
import org.jpedal.jbig2.JBIG2Decoder;
import org.jpedal.jbig2.JBIG2Exception;

public class JBIG2CustomFilter implements CustomDecodeFilter, CustomEncodeFilter {
	
    public ASName getName() {
         return ASName.create("JBIG2Decode");
    }

    public OutputStream encode(OutputStream dstStm, FilterParams filterParams,
			Object obj) throws CustomFilterException {
	throw new CustomFilterException("Encoding using JBIG2 unsupported");
    }

    public FilterParams updateFilterParams(FilterParams params) {
	return params;
    }

    public InputStream decode(InputStream in, FilterParams filterParams)
			throws CustomFilterException {
		JBIG2Decoder decoder = new JBIG2Decoder();

		ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
		final String JBIG2_GLOBALS = "JBIG2Globals";

		try {
			// JBIG2Data takes a byte array, so the whole encoded stream is held in memory before
			// decoding starts.
			final byte[] bytes = IOUtils.toByteArray(in);
			//the JBIG2Globals byte array can be passed as parameter 'JBIG2Globals'
			if ((filterParams != null) && (filterParams.containsKey(JBIG2_GLOBALS))) {
				// A value under this key that is not a byte array raises ClassCastException, which
				// the catch clauses below do not handle.
				final byte[] data = (byte[]) filterParams.get(JBIG2_GLOBALS);
				if (data != null) 
					decoder.setGlobalData(data);
			}
			final JBIG2Data jBIG2Data = new JBIG2Data(bytes);
			decoder.decodeJBIG2(jBIG2Data);

			// Only page 0 is written, so any further pages in the data are dropped.
			decoder.getPageAsJBIG2Bitmap(0).putWriteSafeDataIntoStream(true, byteOutStream);
		} catch (IOException ioException) {
			throw new CustomFilterException("Could not decode using custom filter", ioException);
		} catch (JBIG2Exception ex) {
			throw new CustomFilterException("Could not decode using custom filter", ex);
		}
		return new ByteArrayInputStream(byteOutStream.toByteArray());
	}

	public OutputStream encode(OutputStream dstStm, FilterParams filterParams)
			throws CustomFilterException {
		return null;
	}
}
