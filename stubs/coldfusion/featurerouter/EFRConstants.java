// Stand-in for the host server's licence check: the names of the licensed features.
package coldfusion.featurerouter;

public final class EFRConstants {

    public static final String pdf_document_manipulation = "pdf_document_manipulation";
    public static final String pdf_digital_signatures = "pdf_digital_signatures";
    public static final String pdf_form_processing = "pdf_form_processing";
}
