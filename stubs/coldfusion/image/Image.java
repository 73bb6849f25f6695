// Stand-in for the host server's image object (cfimage), over BufferedImage and ImageIO.
package coldfusion.image;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.Utils;
import jakarta.servlet.jsp.PageContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import javax.imageio.ImageIO;

public class Image {

    private BufferedImage image;
    private String source = "";

    public Image() {
    }

    public Image(Image other) {
        source = other.source;
        BufferedImage o = other.image;
        if (o != null) {
            image = new BufferedImage(o.getColorModel(), o.copyData(null), o.isAlphaPremultiplied(), null);
        }
    }

    public Image(byte[] data) {
        image = read(data);
    }

    /** Reads an http(s) URL, or a file resolved against the page. */
    public Image(String pathOrUrl, PageContext pc) {
        boolean url = pathOrUrl.toLowerCase().matches("https?://.*");
        source = url ? pathOrUrl : Utils.getFileFullPath(pathOrUrl, pc, true);
        try (InputStream in = url ? new URL(source).openStream() : Files.newInputStream(Paths.get(source))) {
            image = read(in.readAllBytes());
        } catch (IOException e) {
            throw new ApplicationException("The image " + source + " could not be read: " + e, e);
        }
    }

    /** Decodes Base64 (a "data:image/...;base64," prefix is skipped) and reads the image. */
    public void readBase64(String base64) {
        String data = base64.trim();
        if (data.startsWith("data:") && data.indexOf(',') > 0) {
            data = data.substring(data.indexOf(',') + 1);
        }
        try {
            image = read(Base64.getMimeDecoder().decode(data));
        } catch (IllegalArgumentException e) {
            throw new ApplicationException("The string is not a Base64 encoded image.", e);
        }
        source = "";
    }

    /** The path or URL the image was read from; "" when it came from bytes or Base64. */
    public String getSource() { return source; }
    public BufferedImage getCurrentImage() { return current(); }

    public String getBase64String(String format) {
        return Base64.getEncoder().encodeToString(getImageBytes(format));
    }

    /** Resizes to width x height pixels; "highestPerformance" is nearest-neighbour, others bilinear. */
    public void resize(String width, String height, String interpolation) {
        // Blank or percentage sizes such as "" or "50%" fail to parse here, while the server's
        // resize takes a percentage and works out a blank side from the other side to keep the
        // aspect ratio.
        int w = (int) Math.round(Double.parseDouble(width.trim()));
        int h = (int) Math.round(Double.parseDouble(height.trim()));
        if (w <= 0 || h <= 0) {
            throw new ApplicationException("The image size " + width + " x " + height + " is not valid.");
        }
        BufferedImage resized = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = resized.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, "highestPerformance".equalsIgnoreCase(interpolation)
                ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(current(), 0, 0, w, h, null);
        g.dispose();
        image = resized;
    }

    /** The image encoded in the format ("png", "jpg", ...); formats without alpha get a white ground. */
    public byte[] getImageBytes(String format) {
        BufferedImage img = current();
        String fmt = format == null || format.isEmpty() ? "png" : format.toLowerCase();
        if (!fmt.equals("png") && !fmt.equals("gif") && img.getColorModel().hasAlpha()) {
            img = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.drawImage(current(), 0, 0, Color.WHITE, null);
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(img, fmt, out)) {
                throw new ApplicationException("The image format " + format + " is not supported.");
            }
        } catch (IOException e) {
            throw new ApplicationException("The image could not be written: " + e, e);
        }
        return out.toByteArray();
    }

    private BufferedImage current() {
        if (image == null) {
            throw new ApplicationException("The image holds no picture.");
        }
        return image;
    }

    private static BufferedImage read(byte[] data) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img != null) {
                return img;
            }
        } catch (IOException e) {
            throw new ApplicationException("The image could not be read: " + e, e);
        }
        throw new ApplicationException("The data is not an image in a supported format.");
    }
}
