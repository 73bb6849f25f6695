/*
 * Implements a PDF tag handler: setters check and normalize each attribute, doStartTag resolves
 * and validates the source, destination and per-action rules, and doEndTag dispatches on the
 * action to a PDFDocOperation and stores any result in page scope under name. Calls arrive in tag
 * order: setters first, then doStartTag, then body evaluation for MERGE, REDACT, ADDSTAMP and
 * ADDATTACHMENTS, so nested tags can add documents, redaction params or attachments through the
 * public add and set methods, and finally doEndTag. Every attribute lives in a field shared across
 * these phases. release() puts the fields back to their defaults at the end of doEndTag so the
 * instance can be reused.
 */
package coldfusion.tagext.pdf;

import coldfusion.document.DocumentFileExistsException;
import coldfusion.document.DocumentInvalidEncryptionPermission;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureNotAvailableException;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.image.Image;
import coldfusion.pdf.AttachmentObject;
import coldfusion.pdf.PDFDocHandler;
import coldfusion.pdf.PDFDocOperation;
import coldfusion.pdf.PDFDocWrapper;
import coldfusion.pdf.PDFFileNotFoundException;
import coldfusion.pdf.PDFParamInfo;
import coldfusion.pdf.core.PDFException;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.document.DocumentTag;
import coldfusion.tagext.io.FileUtils;
import coldfusion.vfs.VFSFileFactory;

import com.adobe.internal.pdftoolkit.core.permissionprovider.ObjectOperations;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.Tag;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance carries every attribute of one tag use as fields; doEndTag reads them all, so a
 * value from an earlier use would leak into the next one without release().
 */
public class PDFTag
    extends GenericTag {
  /**
   * Created fresh in each doStartTag before the source is resolved, because validateSource reaches
   * into its doc handler; each PDFDocWrapper stored by doEndTag also holds this same operation
   * object.
   */
  private PDFDocOperation pdfOperation;
  private String destination;
  private String action;
  private String name;
  private Object source;
  /**
   * Holds the page variable name when source resolved to a variable; WRITE stores its result back
   * under that name when no name attribute was given.
   */
  private String sourceVar = null;

  private boolean overwrite = false;

  private boolean CFDocumentParent = false;
  private DocumentTag parentDocumentTag;

  /**
   * A document supplied by a nested tag through setPdfdoc; MERGE, ADDSTAMP and REDACT accept it in
   * place of source.
   */
  private PDFDocument pdfdoc;

  private String pages;
  private String password;
  private Struct info;

  private File directory;

  /**
   * Kept upper case by setOrder, so only NAME or TIME reach the directory merge.
   */
  private String order = "NAME";
  private boolean ascending;
  private String encrypt;

  private String permissions;
  private String version;
  private String saveOption;
  private String copyfrom;
  /**
   * Two integers parsed by setPosition from an "x,y" string; watermark, transform and signature
   * actions receive it as is.
   */
  private int position[];

  /**
   * -1 means not set; doStartTag replaces it with 3 for ADDWATERMARK and 10 for any other action,
   * because setOpacity only accepts 0 to 10.
   */
  private int opacity = -1;
  private int rotation;
  /**
   * Holds the raw attribute value (Image, string, array or byte[]) until doStartTag passes it
   * through convertImage, after which it is always an Image.
   */
  private Object image;
  private boolean foreground;
  private boolean keepBookmark = true;
  private boolean flatten;

  private String newOwnerPassword;
  private String newUserPassword;
  private String ownerPassword;
  private String userPassword;
  private boolean showOnPrint;
  /**
   * Switches convertImage between reading a string image as Base64 data and resolving it as a path
   * or URL through the page.
   */
  private boolean isBase64 = false;

  private coldfusion.runtime.Struct inputFiles;
  private coldfusion.runtime.Struct outputFiles;
  private String ddxFile;

  private boolean stopOnError = false;
  /**
   * Attachment objects exposed through getAttachmentList and passed to attachDoc for
   * ADDATTACHMENTS; release swaps in a new list rather than clearing this one.
   */
  private List<AttachmentObject> param = new ArrayList<AttachmentObject>();

  private String format = null;
  private int scale = 25;
  private boolean transparent = false;
  /**
   * Set by setResolution ("high" or "low"); a separate flag from hiRes below, which setHiRes sets,
   * and thumbnail receives both.
   */
  private boolean hires = true;
  private String imagePrefix = null;

  private String richText = null;
  /**
   * -1 marks width and height as unset, since the setters reject every negative value.
   */
  private double height = -1;
  private double width = -1;

  private String algo = null;
  /**
   * Scale factors for OPTIMIZE downsampling and TRANSFORM; doStartTag keeps them within 0 to 1
   * only for OPTIMIZE.
   */
  private double vScale = 0.5;
  private double hScale = 0.5;

  private boolean encodeAll = false;
  private boolean noJS = false;
  private boolean noThumbnails = false;
  private boolean noBookmarks = false;
  private boolean noComments = false;
  private boolean noFonts = false;
  private boolean noMetadata = false;
  private boolean noAttachments = false;
  private boolean noLinks = false;

  private String type = "XML";
  private boolean addQuads = false;
  private boolean portfolio = false;
  /**
   * Created lazily by addToPortfolio; MERGE reads it only when the package flag is on.
   */
  private List pdfsPortfolio = null;
  private String align = "CENTER";
  private String numberFormat = "NUMERIC";
  private double leftMargin = 1.0;
  private double rightMargin = 1.0;
  private double topMargin = .5;
  private double bottomMargin = .5;
  private boolean hiRes = false;
  /**
   * Zero for maxScale, maxLength, maxBreadth and jpgDpi means the attribute was not given;
   * validateAttribute only checks jpgDpi when it is above zero.
   */
  private int maxScale = 0;
  private int maxLength = 0;
  private int maxBreadth = 0;
  private boolean overridePage = false;
  private int jpgDpi = 0;
  private boolean compressTiffs = false;
  private boolean honourSpaces = true;
  private boolean useStructure = true;
  private String charset = "UTF-8";

  private String keystore = null;
  private String keyalias = null;
  private String keystorePassword = null;
  private String keyPassword = null;
  private boolean author = false;
  private String signatureFieldName = null;
  private boolean unsignall = false;

  private String exportTo;
  private String importFrom;
  private String extract;
  private String nameKeys;
  private String encoding;
  private String standard;

  private boolean noDes = false;
  /**
   * Redaction parameters collected from nested tags; REDACT hands the whole list to
   * markForRedaction.
   */
  private List<PDFParamInfo> paramtags = new ArrayList<PDFParamInfo>();
  /**
   * Returns the live list, so additions made through addParamtagsInfo show up here without
   * copying.
   */
  public List<PDFParamInfo> getParamtagsInfo() {
	return paramtags;
}

  public void addParamtagsInfo(PDFParamInfo paramInfo) {
	this.paramtags.add(paramInfo);
}

/**
 * One permission object, shared by every instance, that getPermission returns for the "cfpdf" tag
 * name.
 */
private static final GenericTagPermission tp = new GenericTagPermission("cfpdf");

  protected Permission getPermission() {
    return tp;
  }

  public void setCharset(String charset) {
    this.charset = charset;
  }

  public void setUseStructure(boolean useStructure) {
    this.useStructure = useStructure;
  }

  public void setHonourSpaces(boolean honourSpaces) {
    this.honourSpaces = honourSpaces;
  }

  public void setCompressTiffs(boolean compressTiffs) {
    this.compressTiffs = compressTiffs;
  }

  public void setJpgDpi(int jpgDpi) {
    this.jpgDpi = jpgDpi;
  }

  public void setOverridePage(boolean overridePage) {
    this.overridePage = overridePage;
  }

  public void setMaxBreadth(int maxBreadth) {
    this.maxBreadth = maxBreadth;
  }

  public void setMaxLength(int maxLength) {
    this.maxLength = maxLength;
  }

  public void setMaxScale(int maxScale) {
    this.maxScale = maxScale;
  }

  public void setHiRes(boolean hiRes) {
    this.hiRes = hiRes;
  }

  public boolean isPortfolio() {
    return portfolio;
  }

  public void setBottomMargin(double bottomMargin) {
    this.bottomMargin = bottomMargin;
  }

  public void setTopMargin(double topMargin) {
    this.topMargin = topMargin;
  }

  public void setRightMargin(double rightMargin) {
    this.rightMargin = rightMargin;
  }

  public void setLeftMargin(double leftMargin) {
    this.leftMargin = leftMargin;
  }

  public void setNumberFormat(String numberFormat) {
    // Compared without regard to case but stored as given, so "lowercaseroman" passes and reaches
    // addWHF in lower case; anything else, blank included, throws with the allowed values listed.
    if ("".equals(numberFormat) ||
        !("NUMERIC".equalsIgnoreCase(numberFormat) ||
          "LOWERCASEROMAN".equalsIgnoreCase(numberFormat) ||
          "UPPERCASEROMAN".equalsIgnoreCase(numberFormat))) {
      throw new PDFException.InvalidValueException("numberformat",
          numberFormat,
          new StringBuffer().append("NUMERIC").append(",").append(
              "LOWERCASEROMAN").append(",").append("UPPERCASEROMAN").toString());
    }
    this.numberFormat = numberFormat;
  }

  public void setAlign(String align) {
    // Same case-insensitive check as numberFormat; the value is kept as given and only used by
    // ADDHEADER and ADDFOOTER.
    if ("".equals(align) ||
        !("CENTER".equalsIgnoreCase(align) || "LEFT".equalsIgnoreCase(align) ||
          "RIGHT".equalsIgnoreCase(align))) {
      throw new PDFException.InvalidValueException("align", align,
          new StringBuffer().append("CENTER").append(",").append("LEFT").append(
              ",").append("RIGHT").toString());
    }
    this.align = align;
  }

  /**
   * The "package" attribute; when true, MERGE ignores source and directory and merges the
   * documents gathered by addToPortfolio.
   */
  public void setPackage(boolean portfolio) {
    this.portfolio = portfolio;
  }

  public void addToPortfolio(PDFDocWrapper pdf) {
    // Created on the first call so that a tag with no portfolio entries leaves the field null.
    if (pdfsPortfolio == null) {
      pdfsPortfolio = new ArrayList();
    }
    pdfsPortfolio.add(pdf);
  }

  public void setAddQuads(boolean addQuads) {
    this.addQuads = addQuads;
  }

  public void setType(String type) {
    // STRING and XML are used by EXTRACTTEXT, while EXPORT and IMPORT need COMMENT or METADATA;
    // the case of the value is kept as given.
    if ("".equals(type) ||
        !("STRING".equalsIgnoreCase(type) || "XML".equalsIgnoreCase(type) ||
          "COMMENT".equalsIgnoreCase(type) ||
          "METADATA".equalsIgnoreCase(type))) {
      throw new PDFException.InvalidValueException("type", type,
          new StringBuffer().append("STRING").append(",").append("XML").toString());
    }
    this.type = type;
  }

  public void setExportTo(String exportTo) {
    // A null or whitespace-only path is rejected before doStartTag tests whether the file exists.
    if (exportTo == null || "".equals(exportTo.trim()))
      throw new PDFException.EmptyAttributeException2("EXPORTTO");
    this.exportTo = exportTo;
  }

  public void setImportFrom(String importFrom) {
    if (importFrom == null || importFrom.trim().length() == 0)
      throw new PDFException.EmptyAttributeException2("IMPORTFROM");
    this.importFrom = importFrom;
  }

  public void setExtract(String extract) {
    this.extract = extract;
  }

  public void setStandard(String standard) {
    this.standard = standard;
  }

  public void setNameKeys(String nameKeys) {
    this.nameKeys = nameKeys;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public void setNoLinks(boolean noLinks) {
    this.noLinks = noLinks;
  }

  public void setNoAttachments(boolean noAttachments) {
    this.noAttachments = noAttachments;
  }

  public void setNoMetadata(boolean noMetadata) {
    this.noMetadata = noMetadata;
  }

  public void setNoComments(boolean noComments) {
    this.noComments = noComments;
  }

  public void setNoFonts(boolean noFonts) {
    this.noFonts = noFonts;
  }

  public void setNoBookmarks(boolean noBookmarks) {
    this.noBookmarks = noBookmarks;
  }

  public void setNoThumbnails(boolean noThumbnails) {
    this.noThumbnails = noThumbnails;
  }

  public void setNoJavascripts(boolean noJS) {
    this.noJS = noJS;
  }

  public void setEncodeAll(boolean encodeAll) {
    this.encodeAll = encodeAll;
  }

  public void setHScale(double hScale) {
    this.hScale = hScale;
  }

  public void setVScale(double vScale) {
    this.vScale = vScale;
  }

  public void setAlgo(String algo) {
    // Choosing an algorithm is what turns on downsampling in OPTIMIZE; doStartTag rejects it for
    // other actions unless noThumbnails or noBookmarks is also set.
    if ("".equals(algo) ||
        !("BICUBIC".equalsIgnoreCase(algo) || "BILINEAR".equalsIgnoreCase(algo) ||
          "NEAREST_NEIGHBOUR".equalsIgnoreCase(algo)))
      throw new PDFException.InvalidValueException("algo", algo,
          new StringBuffer().append("BICUBIC").append(",").append("BILINEAR").append(
              ",").append("NEAREST_NEIGHBOUR").toString());
    this.algo = algo;
  }

  public void setHeight(double height) {
    // Zero is accepted, and only negatives throw; -1 is the default because no caller can set it.
    if (height < 0)
      throw new PDFException.EmptyAttributeException2("height");
    this.height = height;
  }

  public void setWidth(double width) {
    if (width < 0)
      throw new PDFException.EmptyAttributeException2("width");
    this.width = width;
  }

  public void setSignaturefieldname(String signaturefieldname) {
    // Only null is rejected here; an empty field name is passed on to the signature operations.
    if (signaturefieldname == null)
      throw new PDFException.EmptyAttributeException2("signaturefieldname");
    this.signatureFieldName = signaturefieldname;
  }

  public void setUnsignall(boolean unsignall) {
    this.unsignall = unsignall;
  }

  public void setAuthor(boolean author) {
    this.author = author;
  }

  public void setText(String richText) {
    // Trimmed before the blank check, so "   " throws and " Draft " is kept as "Draft".
    richText = richText.trim();
    if ("".equals(richText))
      throw new PDFException.EmptyAttributeException2("text");
    this.richText = richText;
  }

  public void setInputFiles(coldfusion.runtime.Struct inputFiles) {
    // An empty struct throws; inputFiles, outputFiles and ddxFile are used only by the PROCESSDDX
    // branch of doEndTag.
    if (inputFiles.entrySet().isEmpty())
      throw new PDFException.PDFEmptyStructException("inputfiles");
    this.inputFiles = inputFiles;
  }

  public void setOutputFiles(coldfusion.runtime.Struct outputFiles) {
    if (outputFiles.entrySet().isEmpty())
      throw new PDFException.PDFEmptyStructException("outputfiles");
    this.outputFiles = outputFiles;
  }

  public void setDdxFile(String ddxFile) {
    // Trimmed before the blank check, like the other path attributes; the file's existence is not
    // checked here.
    ddxFile = ddxFile.trim();
    if ("".equals(ddxFile))
      throw new PDFException.EmptyAttributeException2("ddxfile");
    this.ddxFile = ddxFile;
  }

  public void setIsBase64(boolean base64) {
    isBase64 = base64;
  }

  public void setShowOnPrint(boolean showOnPrint) {
    this.showOnPrint = showOnPrint;
  }

  public File getDirectory() {
    return directory;
  }

  public Object getSource() {
    return source;
  }

  public String getPassword() {
    return password;
  }

  public boolean isKeepBookmark() {
    return keepBookmark;
  }

  public String getDestination() {
    return destination;
  }

  public String getName() {
    return name;
  }

  /**
   * Hands out the same list that ADDATTACHMENTS later passes to attachDoc, so entries added
   * through it are the ones attached.
   */
  public List getAttachmentList() {
    return param;
  }

  public void setInfo(Struct info) {
    this.info = info;
  }

  public void setKeepBookmark(boolean keepBookmark) {
    this.keepBookmark = keepBookmark;
  }

  public void setStopOnError(boolean stopOnError) {
    this.stopOnError = stopOnError;
  }

  public PDFDocument getPdfdoc() {
    return pdfdoc;
  }

  public void setPdfdoc(PDFDocument pdfdoc) {
    this.pdfdoc = pdfdoc;
  }

  public void setFlatten(boolean flatten) {
    this.flatten = flatten;
  }

  public void setNewOwnerPassword(String newOwnerPassword) {
    // Only the blank test uses the trimmed text; the password is stored with its spaces, so " pw "
    // stays " pw ".
    if ("".equals(newOwnerPassword.trim()))
      throw new PDFException.EmptyAttributeException2("newOwnerPassword");
    this.newOwnerPassword = newOwnerPassword;
  }

  public void setNewUserPassword(String newUserPassword) {
    if ("".equals(newUserPassword.trim()))
      throw new PDFException.EmptyAttributeException2("newUserPassword");
    this.newUserPassword = newUserPassword;
  }

  public void setPages(String page) {
    // Trimmed first, so a value of spaces only counts as empty; each action gives the page list
    // its own meaning later.
    page = page.trim();
    if ("".equals(page))
      throw new PDFException.EmptyAttributeException2("pages");
    pages = page;
  }

  public void setPassword(String password) {
    // Trimmed on store; the field stays null when the attribute is absent, so doStartTag can later
    // take the password from a document variable.
    this.password = password.trim();
  }

  public void setDirectory(String directory) {
    // Resolved to a full path relative to the page, then required to exist and not be a plain
    // file; stored as a File for the directory merge and THUMBNAIL.
    directory = directory.trim();
    if ("".equals(directory)) {
      throw new PDFException.EmptyAttributeException2("directory");
    }
    directory = coldfusion.util.Utils.getFileFullPath(directory.trim(),
        pageContext, true);
    File tempFile = VFSFileFactory.getFileObject(directory);
    if (!fileExists(directory) || tempFile.isFile())
      throw new PDFFileNotFoundException("directory", directory);
    this.directory = tempFile;
  }

  public void setOrder(String order) {
    // Upper-cased after validation, so "time" is stored as "TIME".
    order = order.trim();
    if ("".equals(order) ||
        !("NAME".equalsIgnoreCase(order) || "TIME".equalsIgnoreCase(order)))
      throw new PDFException.InvalidValueException("order", order, "NAME,TIME");
    this.order = order.toUpperCase();
  }

  public void setAscending(boolean ascending) {
    this.ascending = ascending;
  }

  public void setEncrypt(String encrypt) {
    encrypt = encrypt.trim();
    // Accepts seven encryption names without regard to case and stores the trimmed value
    // unchanged; "NONE" also lifts PROTECT's new-password check.
    if ("".equals(encrypt) ||
        !("RC4_40".equalsIgnoreCase(encrypt) ||
          "RC4_128".equalsIgnoreCase(encrypt) ||
          "RC4_128M".equalsIgnoreCase(encrypt) ||
          "AES_128".equalsIgnoreCase(encrypt) ||
          "NONE".equalsIgnoreCase(encrypt) ||
          "AES_256R5".equalsIgnoreCase(encrypt) ||
          "AES_256R6".equalsIgnoreCase(encrypt)))
      throw new PDFException.InvalidValueException("ENCRYPT", encrypt,
          "RC4_40,RC4_128,RC4_128M,AES_128,AES_256R5,AES_256R6,NONE");
    this.encrypt = encrypt;
  }

  public void setPermissions(String permissions) {
    // Only a blank value is rejected here; the permission list itself is passed to protect
    // unparsed.
    permissions = permissions.trim();
    if ("".equals(permissions)) {
      throw new DocumentInvalidEncryptionPermission(permissions);
    }
    this.permissions = permissions;
  }

  public void setVersion(double version) {
    // Exact double comparison against five versions, so 1.5 is stored as "1.5" while 1.55 or 2.0
    // throws.
    if (version != 1.3 && version != 1.4 && version != 1.5 && version != 1.6 &&
        version != 1.7) {
      throw new PDFException.InvalidVersionException("version", version);
    }
    this.version = new Double(version).toString();
  }

  public void setSaveOption(String saveoptions) {
    saveoptions = saveoptions.trim();
    // The trimmed value is kept in its given case and reaches write only as the saveOption.
    if ("".equals(saveoptions) ||
        !("FULL".equalsIgnoreCase(saveoptions) ||
          "LINEAR".equalsIgnoreCase(saveoptions) ||
          "INCREMENTAL".equalsIgnoreCase(saveoptions))) {
      throw new PDFException.InvalidValueException("saveoption", saveoptions,
          "FULL,LINEAR,INCREMENTAL");
    }
    this.saveOption = saveoptions;
  }

  public void setAction(String action) {
    // Stored in upper case, which lets doEndTag compare SIGN, UNSIGN, READSIGNATUREFIELDS and
    // VALIDATESIGNATURE with case-sensitive equals.
    this.action = action.toUpperCase().trim();
  }

  public void setCopyfrom(String copyfrom) {
    // Resolved against the page, then required to be an existing file; once set, ADDWATERMARK
    // copies from this PDF instead of using image or text.
    copyfrom = copyfrom.trim();
    if ("".equals(copyfrom)) {
      throw new PDFException.EmptyAttributeException2("copyfrom");
    }
    copyfrom = coldfusion.util.Utils.getFileFullPath(copyfrom.trim(), pageContext,
        true);
    File tempFile = VFSFileFactory.getFileObject(copyfrom);
    if (!fileExists(copyfrom) || tempFile.isDirectory())
      throw new PDFFileNotFoundException("copyfrom", copyfrom);

    this.copyfrom = copyfrom;
  }

  public void setPosition(String position) {
    position = position.trim();
    // A comma is required. Java's split drops trailing empty parts, so "10, 20" gives [10,20],
    // "10," gives [10,0], ",20" fails parsing, and "1,2,3" has three parts and throws.
    if (!"".equals(position) && position.indexOf(",") != -1) {
      String temp[] = position.split(",");
      int tempInt[] = new int[2];
      if (temp.length <= 2) {
        try {
          for (int i = 0; i < temp.length; i++) {
            tempInt[i] = Integer.parseInt(temp[i].trim());
          }
        }
        catch (NumberFormatException nfe) {
          throw new PDFException.EmptyAttributeException2("position");
        }
        this.position = tempInt;
      }
      else
        throw new PDFException.EmptyAttributeException2("position");
    }
    else
      throw new PDFException.EmptyAttributeException2("position");
  }

  public void setOpacity(int opacity) {
    // Inclusive range 0 to 10; the -1 "unset" default can only come from the field initializer or
    // release.
    if (opacity >= 0 && 10 >= opacity) {
      this.opacity = opacity;
    }
    else
      throw new PDFException.PDFInvalidOpacityException(opacity + "");
  }

  public int getOpacity() {
    return opacity;
  }

  public void setRotation(int rotation) {
    this.rotation = rotation;
  }

  public int getRotation() {
    return rotation;
  }

  public void setImage(Object image) {
    // Accepts an Image, a non-blank string, any array or a byte[]; conversion is put off to
    // doStartTag, where isBase64 is known whatever order the attributes were set in.
    if (image instanceof Image ||
        ( (image instanceof String) && !"".equals( ( (String) image).trim())) ||
        image.getClass().isArray() || image instanceof byte[]) {
      this.image = image;
    }
    else
      throw new PDFException.EmptyAttributeException2("IMAGE");
  }

  /**
   * Turns the image attribute into an Image: copies a given Image, wraps array data as bytes, and
   * reads a string either as Base64 or as a location resolved through the page. An array that is
   * not byte[] fails the cast and ends in the same empty-attribute error as an unknown type.
   */
  private void convertImage(Object image) {
    if (image instanceof Image) {
      this.image = new Image( (Image) image);
    }
    else {
      try {
        if (image.getClass().isArray() || image instanceof byte[]) {
          this.image = new Image( (byte[]) image);
        }
        else if (image instanceof String) {
          if (isBase64) {
            Image tempImg = new Image();
            tempImg.readBase64( (String) image);
            this.image = tempImg;
          }
          else
            this.image = new Image( (String) image, pageContext);
        }
        else
          throw new PDFException.EmptyAttributeException2("IMAGE");
      }
      catch (ClassCastException cex) {
        throw new PDFException.EmptyAttributeException2("IMAGE");
      }
    }
  }

  public void setForeground(boolean foreground) {
    this.foreground = foreground;
  }

  public void setDestination(String destination) {
    // Trimmed and resolved to a full path; whether it may be overwritten is decided later in
    // doStartTag.
    destination = destination.trim();
    if ("".equals(destination)) {
      throw new PDFException.EmptyAttributeException2("destination");
    }
    destination = coldfusion.util.Utils.getFileFullPath(destination, pageContext,
        true);
    this.destination = destination;
  }

  public void setFormat(String format) {
    format = format.trim();
    // Normalizes the aliases, so "JPEG" becomes "jpg" and "TIFF" becomes "tif"; validateAttribute
    // depends on these forms when it checks jpgDpi and compressTiffs.
    if (format.equalsIgnoreCase("jpeg") || format.equalsIgnoreCase("jpg")) {
      format = "jpg";
    }
    else if (format.equalsIgnoreCase("png")) {
      format = "png";
    }
    else if (format.equalsIgnoreCase("tiff") || format.equalsIgnoreCase("tif")) {
      format = "tif";
    }
    else {
      throw new PDFException.PDFInvalidFormatException(format);
    }
    this.format = format;
  }

  public void setResolution(String resolution) {
    // Only "high" or "low", in any case, are accepted; each maps to the hires flag.
    resolution = resolution.trim();
    if (resolution.equalsIgnoreCase("high")) {
      hires = true;
    }
    else if (resolution.equalsIgnoreCase("low")) {
      hires = false;
    }
    else {
      throw new PDFException.InvalidResolutionException(resolution);
    }
  }

  public void setImageprefix(String imagePrefix) {
    imagePrefix = imagePrefix.trim();
    if ("".equals(imagePrefix)) {
      throw new PDFException.EmptyAttributeException2("imageprefix");
    }
    this.imagePrefix = imagePrefix;
  }

  public void setScale(int scale) {
    // Inclusive range 1 to 100, with 25 as the default when the attribute is absent.
    if (scale >= 1 && scale <= 100) {
      this.scale = scale;
    }
    else {
      throw new PDFException.PDFInvalidScaleException(scale + "");
    }
  }

  public void setTransparent(boolean transparent) {
    this.transparent = transparent;
  }

  public void setName(String name) {
    name = name.trim();
    if ("".equals(name))
      throw new PDFException.EmptyAttributeException2("name");
    this.name = name;
  }

  public void setSource(Object source) {
    // Rejects null, blank and the text "true" in any case before the value is resolved in
    // doStartTag.
    if (source == null || "".equals(source.toString().trim()) ||
        "true".equalsIgnoreCase(source.toString()))
      throw new PDFException.EmptyAttributeException2("source");
    this.source = source;
  }

  /**
   * Resolves the source attribute: a byte[] is returned as is, a variable name
   * yields the byte[] or PDFDocWrapper it holds (deep-copied when the result goes
   * to another name or a destination), anything else becomes a full file path.
   */
  private Object validateSource(Object sourceObj, String password) {
    Object value = null;
    // Binary input is used directly; no variable lookup or path resolution applies to it.
    if (sourceObj instanceof byte[]) {
      return sourceObj;
    }
    String source = (String) sourceObj;
    // Searches the page's attribute scopes for a variable with this name; any lookup error is
    // ignored, so the value is then treated as a file path.
    if (null != pageContext) {
      try {
        value = this.pageContext.findAttribute(source);
      }
      catch (Exception e) {}
    }

    if (value != null) {
      sourceVar = source; //Used with WRITE when name is not specified
      // A byte[] variable sets removeBackground on the operation's doc handler; with neither name
      // nor destination, the variable's own name becomes the output so the result replaces it.
      if (value instanceof byte[]) {
        this.pdfOperation.getPdfDocHandler().removeBackground = true;
        if (this.name == null && this.destination == null) {
          this.name = source;
        }
        return value;
      }
      else if (!(value instanceof PDFDocWrapper)) {
        throw new PDFException.EmptyAttributeException2("source");
      }
      PDFDocWrapper pdfDocWrapper = (PDFDocWrapper) value;
      // When the output name is the source variable itself, the original wrapper is used, so the
      // change lands in that same variable.
      if (this.name != null && this.name.equalsIgnoreCase(source)) {
        return value;
      }
      // With no output target, only MERGE and PROTECT take the variable name as their output;
      // every other action gets the wrapper itself.
      if (this.name == null && this.destination == null) {
        if ("MERGE".equalsIgnoreCase(this.action) ||
            "PROTECT".equalsIgnoreCase(this.action)) {
          this.name = source;
        }
        return value;
      }
      // Output goes elsewhere, so the operation works on a deep copy opened with the given
      // password and the source variable's document is left as it was.
      return PDFDocWrapper.deepCopy(pdfDocWrapper, password);
    }
    else {
      // a comma-separated list of files is resolved later
      if (source.indexOf(",") == -1) {
        source = coldfusion.util.Utils.getFileFullPath(source.trim(), pageContext, true);
      }
    }
    return source;
  }

  public String getKeystore() {
    return keystore;
  }

  public void setKeystore(String keystore) {
    if (!new File(keystore).exists())
      throw new PDFException.KeyStoreNotFoundException(keystore);
    this.keystore = keystore;
  }

  public String getKeyalias() {
    return keyalias;
  }

  public void setKeyalias(String keyalias) {
    this.keyalias = keyalias;
  }

  public String getKeystorePassword() {
    return keystorePassword;
  }

  public void setKeystorePassword(String keystorePassword) {
    this.keystorePassword = keystorePassword;
  }

  public String getKeyPassword() {
    return keyPassword;
  }

  public void setKeyPassword(String keyPassword) {
    this.keyPassword = keyPassword;
  }

  public void setOverwrite(boolean overwrite) {
    this.overwrite = overwrite;
  }

  public boolean isCFDocumentParent() {
    return CFDocumentParent;
  }

  public coldfusion.tagext.document.DocumentTag getParentDocumentTag() {
    return parentDocumentTag;
  }

  /**
   * Package-private, so only code in this package can read the upper-cased action.
   */
  String getAction() {
    return action;
  }

  // accounts for Security Manager
  static boolean fileExists(final String filename) {
    // Without a security manager the check runs directly; with one it runs inside doPrivileged, so
    // this class's own permissions govern the file access rather than those of its callers.
    if (System.getSecurityManager() == null) {
      return VFSFileFactory.getFileObject(filename).exists();
    }
    else {
      Boolean bExists = (Boolean) java.security.
          AccessController.doPrivileged(new java.security.PrivilegedAction() {
        public Object run() {
          return VFSFileFactory.getFileObject(filename).exists() ? Boolean.TRUE : Boolean.FALSE;
        }
      });
      return bExists.booleanValue();
    }
  }

  /**
   * Puts every field back to its declared default so a reused instance starts clean; the lists are
   * replaced with new ones, leaving any list handed out earlier untouched, and super.release()
   * runs last.
   */
  public void release() {
    destination = null;
    action = null;
    name = null;
    source = null;
    this.sourceVar = null;
    pdfOperation = null;

    overwrite = false;

    CFDocumentParent = false;
    parentDocumentTag = null;

    pages = null;
    password = null;

    directory = null;

    order = "NAME";
    ascending = false;
    encrypt = null;

    permissions = null;
    version = null;
    saveOption = null;
    copyfrom = null;
    position = null;
    opacity = -1;
    rotation = 0;
    image = null;
    foreground = false;
    keepBookmark = true;

    newOwnerPassword = null;
    newUserPassword = null;

    info = null;

    isBase64 = false;

    format = null;
    scale = 25;
    transparent = false;
    hires = true;
    imagePrefix = null;
    stopOnError = false;

    richText = null;
    height = -1;
    width = -1;
    pdfdoc = null;
    algo = null;

    type = "XML";
    align = "CENTER";
    numberFormat = "NUMERIC";
    honourSpaces = true;
    useStructure = true;
    charset = "UTF-8";
    showOnPrint = false;

    overridePage = false;
    compressTiffs = false;
    maxScale = 0;
    maxBreadth = 0;
    maxLength = 0;
    jpgDpi = 0;

    addQuads = false;

    portfolio = false;

    encodeAll = false;
    hScale = 0.5;
    vScale = 0.5;
    noJS = false;
    noThumbnails = false;
    noBookmarks = false;
    noComments = false;
    noAttachments = false;
    noFonts = false;
    noMetadata = false;
    noLinks = false;

    ddxFile = null;

    leftMargin = 1.0;
    topMargin = .5;
    rightMargin = 1.0;
    bottomMargin = .5;
    inputFiles = null;
    outputFiles = null;

    author = false;
    unsignall = false;

    flatten = false;
    keyPassword = null;
    keystore = null;
    keyalias = null;
    keystorePassword = null;
    signatureFieldName = null;

    param = new ArrayList<AttachmentObject>();
    paramtags = new ArrayList<PDFParamInfo>();
    pdfsPortfolio = null;
    hiRes = false;
    exportTo = null;
    importFrom = null;
    extract = null;
    nameKeys = null;
    encoding = null;
    standard = null;

    super.release();
  }

  public int doStartTag()
      throws JspException {
    // The start hook runs before any validation, so it also runs for tags that then throw.
    onTagStart();
    // An existing destination file needs overwrite, except for THUMBNAIL and EXTRACTIMAGE, whose
    // destination is a directory that validateAttribute checks separately.
    if (this.destination != null && !this.overwrite &&
        !"THUMBNAIL".equalsIgnoreCase(this.action)
        && !"EXTRACTIMAGE".equalsIgnoreCase(this.action) &&
        fileExists(this.destination)) {
      throw new DocumentFileExistsException(this.destination);
    }

    // EXPORT writes to exportTo rather than destination, so that path gets its own overwrite
    // check.
    if (!this.overwrite && "EXPORT".equalsIgnoreCase(this.action) &&
        fileExists(this.exportTo))
      throw new DocumentFileExistsException(this.exportTo);

    // An action may send its result to a file or to a variable, not both; GETATTACHMENTS is exempt
    // because it passes destination to getAttachments and stores its struct under name.
    if ( (this.destination != null) && (this.name != null) &&
        !"GETATTACHMENTS".equalsIgnoreCase(this.action))
      throw new PDFException.PDFDestNameException();

    // Example: ADDWATERMARK with no opacity attribute runs at 3, while ADDHEADER with none runs at
    // 10.
    if (this.opacity == -1) {
      if ("ADDWATERMARK".equalsIgnoreCase(this.action))
        this.opacity = 3;
      else
        this.opacity = 10;
    }

    if (image != null) {
      // Converted before doEndTag, which casts image straight to Image for the watermark, header
      // and footer calls.
      convertImage(image);
    }
    // Must come before validateSource, which sets removeBackground on this operation's handler
    // when the source is a byte[] variable.
    this.pdfOperation = new PDFDocOperation();

    if (this.source != null) {
      // After this, source is a byte[], a PDFDocWrapper, or a string holding a full path or a
      // comma-separated list.
      this.source = validateSource(this.source, this.password);
    }

    // Runs after source resolution so its file checks see full paths, and it may turn a MERGE list
    // into a String[].
    validateAttribute();

    // A file source with no name or destination writes its result back over the source file.
    if (! (this.source instanceof PDFDocWrapper) &&
        ! (this.source instanceof byte[])) {
      if (this.destination == null && this.name == null) {
        this.destination = (String) this.source;
      }
    }

    // A document variable carries the password it was opened with, which is used when none was
    // given on the tag.
    if ( (this.source instanceof PDFDocWrapper) && this.password == null) {
      this.password = ( (PDFDocWrapper) (this.source)).getPassword();
    }

    // algo is rejected outside OPTIMIZE unless noThumbnails or noBookmarks is set, because only
    // OPTIMIZE downsamples.
    if (!"OPTIMIZE".equalsIgnoreCase(this.action) && !this.noThumbnails &&
        !this.noBookmarks) {
      if (this.algo != null) {
        throw new PDFException.IllegalPageException();
      }
    }

    if ("OPTIMIZE".equalsIgnoreCase(this.action)) {
      // Both factors must lie in the closed range 0 to 1; for example vScale 1.2 throws, naming
      // vScale.
      if ( (vScale > 1 || vScale < 0)) {
        throw new PDFException.PDFInvalidScaleException(vScale + "", "vScale");
      }
      if ( (hScale > 1 || hScale < 0)) {
        throw new PDFException.PDFInvalidScaleException(hScale + "", "hScale");
      }
    }

    if ("TRANSFORM".equalsIgnoreCase(this.action)) {
      // Only right-angle rotations are allowed, so 45 throws while 270 passes.
      if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
        throw new PDFException.InvalidValueException("rotation", rotation + "",
            "0,90,180 and 270");
      }
    }

    // These four actions use nested tags to supply documents, portfolio entries, redaction params
    // or attachments, so after the feature check their body is evaluated; all other actions skip
    // the body.
    if("MERGE".equalsIgnoreCase(this.action) || "REDACT".equalsIgnoreCase(this.action)
    		|| "ADDSTAMP".equalsIgnoreCase(this.action) || "ADDATTACHMENTS".equalsIgnoreCase(this.action)) {
        FeatureRouter.getInstance().allowFeature(EFRConstants.pdf_document_manipulation, tagNameFromClass(), null);
        return Tag.EVAL_BODY_INCLUDE;
    }

    return Tag.SKIP_BODY;
  }

  /**
   * Action-specific checks that can also rewrite state: MERGE may turn source into a String[], and
   * THUMBNAIL and EXTRACTIMAGE fill in destination, format and imagePrefix and create the output
   * directory.
   */
  private void validateAttribute() {
    // MERGE is skipped because its source may be a comma-separated list, which is checked file by
    // file below.
    if (! ("MERGE".equalsIgnoreCase(this.action)) && this.source != null) {
      if (this.source instanceof String) {
        File tempFile = VFSFileFactory.getFileObject( (String) this.source);
        if (!fileExists( (String) this.source) || tempFile.isDirectory()) {
          throw new PDFFileNotFoundException("source", (String) this.source);
        }
      }

    }

    if ("PROTECT".equalsIgnoreCase(this.action)) {
      // At least one new password is needed and the two may not be the same, unless encrypt is
      // NONE; owner "a" with user "a" throws, while owner unset with user "b" passes.
      if ( (this.newOwnerPassword == null && this.newUserPassword == null) ||
          ( (this.newOwnerPassword != null) &&
           this.newOwnerPassword.equals(this.newUserPassword))) {
        if (! ("NONE".equalsIgnoreCase(this.encrypt))) {
          throw new PDFException.PDFActionValidateException(
              "newownerpassword and newuserpassword", "PROTECT");
        }
      }
    }

    else if ("MERGE".equalsIgnoreCase(this.action)) {
      if (this.source != null && this.source instanceof String) {
        // Each entry is trimmed, must be non-empty, is resolved to a full path and must be an
        // existing file; "a.pdf,,b.pdf" fails on the empty middle entry.
        String sourceFiles[] = ( (String) this.source).split(",");
        for (int i = 0; i < sourceFiles.length; i++) {
          if (sourceFiles[i] == null || "".equals(sourceFiles[i].trim())) {
            throw new PDFException.InvalidActionAttributeException("source",
                "MERGE");
          }
          sourceFiles[i] = coldfusion.util.Utils.getFileFullPath(sourceFiles[i].
              trim(), pageContext, true);
          File tempFile = VFSFileFactory.getFileObject(sourceFiles[i]);
          if (!fileExists(sourceFiles[i]) || tempFile.isDirectory())
            throw new PDFFileNotFoundException("source", sourceFiles[i]);
        }
        // Several files merge whole documents, so pages is refused and source becomes the array of
        // resolved paths; a single file merges with itself only when pages picks what to take.
        if (sourceFiles.length > 1) {
          if (this.pages != null) {
            throw new PDFException.InvalidSourceAttributeException("pages",
                "MERGE");
          }
          this.source = sourceFiles;
        }
        else if ( ((String) this.source).indexOf(",") == -1 && this.pages == null) {
          throw new PDFException.NoPageException("MERGE");
        }
      }
    }
    else if ("THUMBNAIL".equalsIgnoreCase(this.action)) {
      if (this.destination == null) {
        // The default output folder is "thumbnails" plus a separator, added to the base path that
        // getFileFullPath gives for an empty name.
        this.destination = coldfusion.util.Utils.getFileFullPath("", pageContext, true) +
            "thumbnails" + File.separator;
      }

      // A directory attribute replaces source with that directory's absolute path.
      if (this.directory != null)
        this.source = this.directory.getAbsolutePath();

      File destFile = VFSFileFactory.getFileObject(this.destination);
      // An existing destination must be a directory and needs overwrite; otherwise the whole path
      // is created, and if that fails the action throws.
      if (destFile.exists()) {
        // verify destination directory exists
        if (overwrite == false) {
          throw new PDFException.PDFDirExistsException("destination",
              this.destination);
        }
        if (! (destFile.isDirectory())) {
          throw new PDFException.PDFDirNotFoundException("destination",
              this.destination);
        }
      }
      else {
        boolean success = destFile.mkdirs();
        if (!success) {
          // Directory creation failed
          throw new PDFException.PDFDirCreateException("destination",
              this.destination);
        }
      }

      if (format == null) {
        format = "jpg";
      }

      if (this.jpgDpi > 0) {
        // Relies on setFormat having normalized the name, so "jpg" passes jpgDpi and "tif" passes
        // compressTiffs.
        if (format.toLowerCase().startsWith("jp") == false) {
          throw new PDFException.PDFFormatSpecificException("jpgdpi", "jpg,jpeg");
        }
      }
      if (this.compressTiffs) {
        if (format.toLowerCase().startsWith("tif") == false) {
          throw new PDFException.PDFFormatSpecificException("compresstiffs",
              "tif,tiff");
        }
      }
      if (this.imagePrefix == null) {
        // The prefix defaults to the source file name up to its last dot, so "report.v2.pdf" gives
        // "report.v2"; a name that starts with its only dot keeps the whole name, and a non-path
        // source gives "thumbnail".
        if (this.source instanceof String) {
          File srcFile = VFSFileFactory.getFileObject( (String) this.source);
          int dotIndex = srcFile.getName().lastIndexOf('.');
          this.imagePrefix = (dotIndex > 0) ?
              srcFile.getName().substring(0, dotIndex) : srcFile.getName();
        }
        else
          this.imagePrefix = "thumbnail";
      }
    }
    else if ("SIGN".equalsIgnoreCase(this.action)) {
      try {
        // A signature goes on one page, so pages must parse as a single integer; "1-3" throws an
        // invalid page error.
        if (this.pages != null && this.pages != "") {
          Integer.parseInt(this.pages);
        }
      }
      catch (Exception e) {
        throw new PDFException.InvalidPageValueException();
      }
    }

    else if ("EXTRACTIMAGE".equalsIgnoreCase(this.action)) {
      if (this.destination == null) {
        // Same directory rules as THUMBNAIL, but with an "images" default folder and "cf" as the
        // default prefix; no format default is set here.
        this.destination = coldfusion.util.Utils.getFileFullPath("", pageContext, true) +
            "images" + File.separator;
      }

      File destFile = VFSFileFactory.getFileObject(this.destination);
      if (destFile.exists()) {
        // verify destination directory exists
        if (overwrite == false) {
          throw new PDFException.PDFDirExistsException("destination",
              this.destination);
        }
        if (! (destFile.isDirectory())) {
          throw new PDFException.PDFDirNotFoundException("destination",
              this.destination);
        }
      }
      else {
        boolean success = destFile.mkdirs();
        if (!success) {
          // Directory creation failed
          throw new PDFException.PDFDirCreateException("destination",
              this.destination);
        }
      }

      if (this.imagePrefix == null) {
        this.imagePrefix = "cf";
      }
    }
  }

  /**
   * Runs the action chosen in doStartTag through pdfOperation and publishes the result: most
   * actions wrap the returned document in a PDFDocWrapper under name when one is given, reporting
   * actions store a struct, query or string, and an action not listed here does nothing before
   * release.
   */
  public int doEndTag()
      throws JspException {
    PDFDocument result = null;

    // The digital signature feature must be enabled for these four actions before any branch runs.
    if (this.action != null && "SIGN".equals(this.action) ||
        "UNSIGN".equals(this.action) || "READSIGNATUREFIELDS".equals(this.action) ||
        "VALIDATESIGNATURE".equals(this.action)) {
      boolean isAllowed = FeatureRouter.getInstance().isFeatureAllowed(EFRConstants.pdf_digital_signatures);
      if (!isAllowed) {
        throw new FeatureNotAvailableException(EFRConstants.pdf_digital_signatures);
      }
    }
    
    // PROCESSDDX works from ddxFile and the input and output structs rather than from source, so
    // it is handled on its own in the else branch.
    if (this.action != null && !("PROCESSDDX".equalsIgnoreCase(this.action))) {

      if ("READ".equalsIgnoreCase(this.action)) {
        // READ always stores a wrapper, so name is expected for it.
        result = this.pdfOperation.read(this.password, this.source);
        pageContext.setAttribute(this.name,
                                 new PDFDocWrapper(result, this.password,
            this.pdfOperation));
      }
      else if ("DELETEPAGES".equalsIgnoreCase(this.action)) {
        // Each editing action below passes destination and source and then wraps the result under
        // name only when name was given.
        result = this.pdfOperation.deletePage(this.destination, this.source,
                                              this.pages, this.password);
        if (name != null)
          pageContext.setAttribute(this.name,
                                   new PDFDocWrapper(result, this.password,
              this.pdfOperation));
      }

      else if ("PROTECT".equalsIgnoreCase(this.action)) {
        result = this.pdfOperation.protect(this.destination, this.source,
                                           this.password, this.permissions,
                                           this.newOwnerPassword,
                                           this.newUserPassword,
                                           this.encrypt);
        if (this.name != null && result != null) {
          String newOpenPass = null;
          // The new wrapper is opened with the new owner password if there is one, otherwise the
          // new user password, since the old password may no longer open the result.
          if (this.newOwnerPassword != null) {
            newOpenPass = this.newOwnerPassword;
          }
          else {
            newOpenPass = this.newUserPassword;
          }
          pageContext.setAttribute(this.name,
                                   new PDFDocWrapper(result, newOpenPass,
              this.pdfOperation));
        }
      }

      else if ("MERGE".equalsIgnoreCase(this.action)) {
        PDFDocument mergedDoc;
        // Three merge inputs: a source or body-supplied document, a directory merged in the given
        // order, or the portfolio list when package is set.
        if (!this.portfolio) {
          if (this.directory == null) {
            if ( (this.pdfdoc == null) && (this.source == null)) {
              throw new PDFException.PDFMergeSourceDiretoryException();
            }
            mergedDoc = this.pdfOperation.merge(this.destination,
                this.pdfdoc, this.source, this.password, this.pages,
                this.keepBookmark);
          }
          else {
            mergedDoc = this.pdfOperation.merge(this.destination,
                this.pdfdoc, this.directory, this.order, this.ascending,
                this.password, this.keepBookmark, this.stopOnError, this.pages);
          }
        }
        else {
          mergedDoc = this.pdfOperation.merge(this.pdfsPortfolio, destination);
        }
        if (this.name != null) {
          pageContext.setAttribute(this.name,
                                   new PDFDocWrapper(mergedDoc, this.password,
              this.pdfOperation));
        }
      }

      else if ("ADDSTAMP".equalsIgnoreCase(this.action)) {
        if ( (this.pdfdoc == null) && (this.source == null)) {
          throw new PDFException.PDFAddStampSourceDirectoryException();
        }
        // This branch only reads the destination file back into name; read failures are ignored,
        // which leaves name unset.
        if (this.name != null) {
          try {
            result = this.pdfOperation.readFile(this.destination,
                this.password);
            pageContext.setAttribute(this.name,
                                     new PDFDocWrapper(result, this.password,
                this.pdfOperation));
          }
          catch (FileNotFoundException e) {}
          catch (IOException e) {}
          catch (com.adobe.internal.pdftoolkit.core.exceptions.PDFException e) {}
        }
      }
      else if ("SANITIZE".equalsIgnoreCase(this.action)) {
        // Works like the other editing actions, with a true final flag; the result goes to name
        // only if one was given.
        result = this.pdfOperation.sanitize(this.destination, this.source,
                                            this.password, true);
        if (this.name != null)
          pageContext.setAttribute(this.name,
                                   new PDFDocWrapper(result, this.password,
              this.pdfOperation));
      }

      else if ("EXPORT".equalsIgnoreCase(this.action)) {
        // Only comment or metadata export is possible; any other type throws for this action.
        if ("COMMENT".equalsIgnoreCase(this.type)) {
          this.pdfOperation.exportComment(this.source, this.exportTo,
                                          this.password, true, pageContext);
        }
        else if ("METADATA".equalsIgnoreCase(this.type)) {
          this.pdfOperation.exportMetadata(this.source, this.exportTo,
                                           this.password, true, pageContext);
        }
        else
          throw new PDFException.InvalidActionAttributeException("TYPE",
              this.action);
      }
      else if ("GETATTACHMENTS".equalsIgnoreCase(this.action)) {
        // nameKeys, extract and encoding are passed through unchanged; the resulting struct is
        // always stored under name.
        Struct struct = this.pdfOperation.getAttachments(this.source
            , this.destination, this.nameKeys, this.extract
            , this.encoding, pageContext);
        pageContext.setAttribute(this.name, struct);
      }
      else if ("IMPORT".equalsIgnoreCase(this.action)) {
        // Imports the file at importFrom into the source document, by the same type rule as
        // EXPORT.
        if ("COMMENT".equalsIgnoreCase(this.type)) {
          result = this.pdfOperation.importComment(this.source,
              this.importFrom, this.destination, this.password, true, pageContext);
          if (this.name != null)
            pageContext.setAttribute(this.name,
                                     new PDFDocWrapper(result, this.password,
                this.pdfOperation));
        }
        else if ("METADATA".equalsIgnoreCase(this.type)) {
          result = this.pdfOperation.importMetadata(this.source,
              this.importFrom, this.destination, this.password, true, pageContext);
          if (this.name != null)
            pageContext.setAttribute(this.name,
                                     new PDFDocWrapper(result, this.password,
                this.pdfOperation));
        }
        else
          throw new PDFException.InvalidActionAttributeException("TYPE",
              this.action);
      }
      else if ("REDACT".equalsIgnoreCase(this.action)) {
        result = null;
        // Needs either a document from a nested tag or a source attribute; without both it throws.
        if (this.pdfdoc != null || this.source != null) {
          if (this.pdfdoc == null) {
                PDFDocument pdfdoc = null;
                PDFDocHandler pdfhandler = new PDFDocHandler();
                try {
                  // The source is opened first only to prove the password can open it; a failed
                  // open check or a toolkit error is reported as an invalid password.
                  pdfdoc = pdfhandler.readInternal(this.password, this.source, false, false);
                  if (!pdfhandler.getPdfDocSecurityHandler().isActionAllowed(pdfdoc, ObjectOperations.DOC_OPEN)) {
                    throw new PDFException.PDFInvalidPassword();
                  }
                  // A document variable's own document stays open; one read from a file or bytes is let go.
                  if (!(this.source instanceof PDFDocWrapper)) pdfdoc.close();
                } catch (com.adobe.internal.pdftoolkit.core.exceptions.PDFException pex) {
                  throw new PDFException.PDFInvalidPassword();
				}catch (IOException ie) {}
            // Marks the areas described by the nested parameters, then redacts the marked document
            // in a second step.
            List<PDFParamInfo> pdfparamInfos = getParamtagsInfo();
            PDFDocument document = this.pdfOperation.markForRedaction(this.destination,
                this.source, this.password, pdfparamInfos);
            result = this.pdfOperation.redactDoc(this.destination, document,
                this.password, true);

          }
          else {
            // A body-supplied document is redacted directly, without the password pre-check.
            result = this.pdfOperation.redactDoc(this.destination, this.pdfdoc,
                this.password, true);
          }
          if (this.name != null && result != null) {
            pageContext.setAttribute(this.name,
                                     new PDFDocWrapper(result, this.password,
                this.pdfOperation));
          }

        }
        else
          throw new PDFException.PDFRedactSourceDirectoryException();
      }
      else if ("ADDATTACHMENTS".equalsIgnoreCase(this.action)) {
        // Attaches the files gathered in the param list, which may have been filled through
        // getAttachmentList.
        result = this.pdfOperation.attachDoc(this.destination, this.source,
                                             this.password, this.param, pageContext, true);
        if (this.name != null)
          pageContext.setAttribute(this.name,
                                   new PDFDocWrapper(result, password,
              this.pdfOperation));

      }
      else if ("WRITE".equalsIgnoreCase(this.action)) {
        // With no name, a result for a source that came from a variable replaces that variable; a
        // file source simply gets written out.
        result = this.pdfOperation.write(this.destination, this.source,
                                         this.password, this.saveOption,
                                         this.version, this.flatten, this.encodeAll, true);
        if (result != null) {
          if (this.name != null)
            pageContext.setAttribute(this.name,
                                     new PDFDocWrapper(result, this.password,
                this.pdfOperation));
          else if (this.sourceVar != null) {
            pageContext.setAttribute(this.sourceVar,
                                     new PDFDocWrapper(result, this.password,
                this.pdfOperation));
          }
        }
      }
      else if ("GETINFO".equalsIgnoreCase(this.action)) {
        // Stores what getInfo returns directly under name, with no wrapper.
        pageContext.setAttribute(this.name, this.pdfOperation.getInfo(this.source, this.password, false));
      }
      else if ("SETINFO".equalsIgnoreCase(this.action)) {
        // Applies the info struct and wraps the result only when both name and a result exist.
        result = this.pdfOperation.setInfo(this.destination, this.source,
                                           this.password, this.info);
        if (this.name != null && result != null)
          pageContext.setAttribute(this.name,
                                   new PDFDocWrapper(result, this.password,
              this.pdfOperation));
      }
      else if ("EXTRACTTEXT".equalsIgnoreCase(this.action)) {
        // The text goes to destination in the chosen charset if one is set, otherwise into the
        // name variable.
        String ret = this.pdfOperation.extractText(this.source, this.password,
            this.pages, this.type, this.addQuads, this.honourSpaces,
            this.useStructure, this.charset);
        if (this.destination != null) {
          FileUtils.writeFile(this.destination, ret, this.charset);
        }
        else
          pageContext.setAttribute(this.name, ret);
      }

      else if ("ADDWATERMARK".equalsIgnoreCase(this.action)) {
        // copyfrom takes priority; only without it are image, text, width and height used for the
        // watermark.
        if (this.copyfrom != null) {
          result = this.pdfOperation.addWatermark(this.destination, this.source,
              this.password, this.pages, this.copyfrom, this.foreground,
              this.opacity, this.position, this.rotation, this.showOnPrint);
        }
        else
          result = this.pdfOperation.addWatermark(this.destination, this.source,
              this.password, this.pages, (coldfusion.image.Image) (this.image),
              this.foreground, this.opacity, this.position,
              this.rotation, this.showOnPrint, this.richText, this.height, this.width);
        if (this.name != null)
          pageContext.setAttribute(this.name,
                                   new PDFDocWrapper(result, this.password,
              this.pdfOperation));
      }
      else if ("ADDHEADER".equalsIgnoreCase(this.action)) {
        // Headers and footers share addWHF, told apart by the action string; a header gets
        // topMargin and a footer bottomMargin.
        result = this.pdfOperation.addWHF(this.destination, this.source,
                                          this.password, this.pages,
                                          (coldfusion.image.Image) (this.image),
                                          this.opacity, this.showOnPrint, this.richText, "ADDHEADER",
                                          this.align, this.numberFormat,
                                          this.leftMargin, this.rightMargin,
                                          this.topMargin);
        if (this.name != null)
          pageContext.setAttribute(this.name,
                                   new PDFDocWrapper(result, this.password,
              this.pdfOperation));
      }
      else if ("ADDFOOTER".equalsIgnoreCase(this.action)) {
        result = this.pdfOperation.addWHF(this.destination, this.source,
                                          this.password, this.pages,
                                          (coldfusion.image.Image) (this.image),
                                          this.opacity, this.showOnPrint, this.richText, "ADDFOOTER",
                                          this.align, this.numberFormat,
                                          this.leftMargin, this.rightMargin,
                                          this.bottomMargin);
        if (this.name != null) {
          pageContext.setAttribute(this.name,
                                   new PDFDocWrapper(result, this.password,
              this.pdfOperation));
        }
      }
      else if ("REMOVEWATERMARK".equalsIgnoreCase(this.action)) {
        // Removal also uses one shared method for watermarks and headers or footers, chosen by the
        // action string, and honours stopOnError.
        result = this.pdfOperation.removeHFW(this.destination, this.source,
                                             this.password, this.pages, this.stopOnError
                                             , "REMOVEWATERMARK");
        if (this.name != null)
          pageContext.setAttribute(this.name,
                                   new PDFDocWrapper(result, this.password,
              this.pdfOperation));
      }
      else if ("REMOVEHEADERFOOTER".equalsIgnoreCase(this.action)) {
        result = this.pdfOperation.removeHFW(this.destination, this.source,
                                             this.password, this.pages, this.stopOnError
                                             , "REMOVEHEADERFOOTER");
        if (this.name != null)
          pageContext.setAttribute(this.name,
                                   new PDFDocWrapper(result, this.password,
              this.pdfOperation));
      }
      else if ("THUMBNAIL".equalsIgnoreCase(this.action)) {
        // Writes image files into destination and stores nothing in page scope.
        this.pdfOperation.thumbnail(this.source,
            this.password,
            this.destination,
            this.imagePrefix,
            this.format,
            this.pages,
            this.scale,
            this.transparent,
            this.hires,
            this.pageContext, this.hiRes,
            this.maxScale, this.maxLength, this.maxBreadth, this.overridePage,
            this.jpgDpi, this.compressTiffs, this.stopOnError);
      }
      else if ("EXTRACTIMAGE".equalsIgnoreCase(this.action)) {
        // Writes extracted images into the destination folder prepared by validateAttribute, using
        // the prefix and format.
        this.pdfOperation.extractImage(this.source, this.password, this.destination, this.imagePrefix, this.format, this.pages);
      }

      else if ("OPTIMIZE".equalsIgnoreCase(this.action)) {
        // Downsampling, when an algorithm is set, produces the document that reduceSize then
        // strips; without one the source is just read.
        if (this.algo != null) {
          result = this.pdfOperation.downsampleImage(this.source, this.password, this.destination, this.algo, this.vScale, this.hScale, this.pages);
        }
        else
          result = this.pdfOperation.read(this.password, this.source);
        result = this.pdfOperation.reduceSize(result, this.destination, this.noJS, this.noThumbnails, this.noBookmarks, this.noComments, this.noMetadata, this.noAttachments, this.noLinks, this.pages, this.noFonts);
        if (this.name != null)
          pageContext.setAttribute(this.name,
                                   new PDFDocWrapper(result, this.password,
              this.pdfOperation));

      }

      else if ("TRANSFORM".equalsIgnoreCase(this.action)) {
        // Applies rotation, position and scale factors to the selected pages.
        result = this.pdfOperation.transform(this.source, this.password, this.destination, this.rotation, this.position, this.hScale, this.vScale, this.pages);
        if (this.name != null)
          pageContext.setAttribute(this.name,
                                    new PDFDocWrapper(result, this.password,
             this.pdfOperation));

      } else if ("ARCHIVE".equalsIgnoreCase(this.action)) {
        if (this.standard == null) // Considering default standard to be pdf1b
          this.standard = "1b";
        // The overwrite flag is passed through so the archive operation makes its own overwrite
        // decision.
        PDFDocument pdfdoc = this.pdfOperation.generateArchive(this.source, this.destination, this.password, this.overwrite, this.standard);
        if (this.name != null)
          pageContext.setAttribute(this.name,
                                    new PDFDocWrapper(pdfdoc, this.password,
             this.pdfOperation));
      } else if ("SIGN".equalsIgnoreCase(this.action)) {
        // Uses the keystore, alias and both passwords; pages was already checked to be one
        // integer, and flatten is passed along.
        PDFDocument pdfdoc = this.pdfOperation.signDocument(this.source , this.destination, this.password, this.keystore,
            this.keyalias, this.keyPassword, this.keystorePassword, this.pages, this.position, this.width, this.height,
            this.author, this.signatureFieldName , this.flatten);
        if (this.name != null)
          pageContext.setAttribute(this.name, new PDFDocWrapper(pdfdoc, this.password, this.pdfOperation));
      } else if ("CREATESIGNATUREFIELD".equalsIgnoreCase(this.action)) {
        // Creates an empty field at the given position and size on the selected pages.
        PDFDocument pdfdoc = this.pdfOperation.createSignatureField(this.source , this.destination, this.password,
                                   this.signatureFieldName, this.position, this.width, this.height, this.pages);
        if (this.name != null)
          pageContext.setAttribute(this.name, new PDFDocWrapper(pdfdoc, this.password, this.pdfOperation));
      } else if ("UNSIGN".equalsIgnoreCase(this.action)) {
        // Removes either every signature or the one field named, depending on unsignall.
        PDFDocument pdfdoc = this.pdfOperation.unsignDocument(this.source , this.destination, this.password,unsignall, this.signatureFieldName);
        if (this.name != null)
          pageContext.setAttribute(this.name, new PDFDocWrapper(pdfdoc, this.password, this.pdfOperation));
      } else if ("VALIDATESIGNATURE".equalsIgnoreCase(this.action)) {
        // Signature validation returns a struct and reading signature fields returns a query; each
        // is stored directly under name.
        Struct str =  this.pdfOperation.validateSignatures(this.source , this.password);
        pageContext.setAttribute(this.name,str);
      } else if ("READSIGNATUREFIELDS".equalsIgnoreCase(this.action)) {
        QueryTable qtb =  this.pdfOperation.readSignatures(this.source , this.password);
        pageContext.setAttribute(this.name, qtb);
      }
    }
    else {
      // The DDX result is always stored under name.
      pageContext.setAttribute(this.name,
                               pdfOperation.processDDX(this.ddxFile, inputFiles,
          outputFiles, pageContext));
    }

    // Reset before the end hook so the instance is clean for reuse; an exception thrown above
    // skips this call.
    release();

    onTagEnd();
    return Tag.EVAL_PAGE;
  }
}
