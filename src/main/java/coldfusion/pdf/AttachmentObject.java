/*
 * Holds the settings of one file to embed, each fixed at construction and only read back through
 * getters. attachDoc reads them to name, describe and encode the embedded file.
 */
package coldfusion.pdf;

/**
 * One file that ADDATTACHMENTS embeds, as a cfpdfparam describes it.
 */
public class AttachmentObject {
  private final String filename;
  private final String mimetype;
  /**
   * The charset attachDoc uses to turn the file name into the bytes of its /F entry.
   * getAttachments can decode those bytes with the same charset.
   */
  private final String encoding;
  private final String description;
  /**
   * The path of the file to embed. attachDoc resolves it to a full path and requires that it is a
   * regular file.
   */
  private final String source;

  public AttachmentObject(String filename, String mimetype, String encoding, String description, String source) {
    this.filename = filename;
    this.mimetype = mimetype;
    this.encoding = encoding;
    this.description = description;
    this.source = source;
  }

  public String getFilename() {
    return filename;
  }

  public String getMimetype() {
    return mimetype;
  }

  public String getEncoding() {
    return encoding;
  }

  public String getDescription() {
    return description;
  }

  public String getSource() {
    return source;
  }
}
