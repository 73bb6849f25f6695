// Stand-in for the host server's HTML-to-PDF converter: the document's header and footer.
package coldfusion.document.webkit.core;

public class DocumentSettingsWebkit {

    private HeaderFooterObject header, footer;

    public HeaderFooterObject getHeader() { return header; }
    public void setHeader(HeaderFooterObject header) { this.header = header; }
    public HeaderFooterObject getFooter() { return footer; }
    public void setFooter(HeaderFooterObject footer) { this.footer = footer; }
}
