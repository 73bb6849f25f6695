// Stand-in for the host server's HTML-to-PDF converter: a page header or footer.
package coldfusion.document.webkit.core;

/**
 * Plain holder for header or footer settings; opacity starts at 10 and showOnPrint at true, all
 * else null or zero.
 */
public class HeaderFooterObject {

    private int opacity = 10;
    private boolean showOnPrint = true;
    private String contentProvider;
    private Object image;
    private String numberFormat;
    private String align;
    private double leftMargin, rightMargin, topMargin, bottomMargin;

    public int getOpacity() { return opacity; }
    public void setOpacity(int opacity) { this.opacity = opacity; }
    public boolean isShowOnPrint() { return showOnPrint; }
    public void setShowOnPrint(boolean showOnPrint) { this.showOnPrint = showOnPrint; }
    /** The header or footer text. */
    public String getContentProvider() { return contentProvider; }
    public void setContentProvider(String contentProvider) { this.contentProvider = contentProvider; }
    public Object getImage() { return image; }
    public void setImage(Object image) { this.image = image; }
    public String getNumberFormat() { return numberFormat; }
    public void setNumberFormat(String numberFormat) { this.numberFormat = numberFormat; }
    public String getAlign() { return align; }
    public void setAlign(String align) { this.align = align; }
    public double getLeftMargin() { return leftMargin; }
    public void setLeftMargin(double leftMargin) { this.leftMargin = leftMargin; }
    public double getRightMargin() { return rightMargin; }
    public void setRightMargin(double rightMargin) { this.rightMargin = rightMargin; }
    public double getTopMargin() { return topMargin; }
    public void setTopMargin(double topMargin) { this.topMargin = topMargin; }
    public double getBottomMargin() { return bottomMargin; }
    public void setBottomMargin(double bottomMargin) { this.bottomMargin = bottomMargin; }
}
