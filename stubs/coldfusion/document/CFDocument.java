// Stand-in for the host server's cfdocument: the PDF service takes it when it builds the processor
// of a cfpdfform inside cfdocument; the protection settings reach the service with mergePDF.
package coldfusion.document;

public class CFDocument {
}
