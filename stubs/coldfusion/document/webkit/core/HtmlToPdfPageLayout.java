// Stand-in for the host server's HTML-to-PDF converter: the page size in inches.
package coldfusion.document.webkit.core;

public class HtmlToPdfPageLayout {

    private final double pagewidth, pageheight;

    public HtmlToPdfPageLayout(double widthInches, double heightInches) {
        pagewidth = widthInches;
        pageheight = heightInches;
    }

    public double getPagewidth() { return pagewidth; }
    public double getPageheight() { return pageheight; }
}
