/*
 * Part of the stand-in for the PMX content server (stubs/server; compiled for the start and the
 * tests only, never into the app). Makes the placeholder files it serves: JPG images, PDF pages,
 * widget zips, tiny audio and video files and small HTML pages.
 */
package com.zaltafen.stubserver;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Placeholder files drawn from solid rectangles only: text is drawn with a built-in 5x7 block font,
 * so no system font is needed (the CI machine may have none).
 */
final class Placeholders {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** 5x7 glyphs, five columns each, bit 0 = top row. */
    private static final String GLYPH_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-.:/!?";
    private static final int[][] GLYPHS = {
        {0x3E, 0x51, 0x49, 0x45, 0x3E}, {0x00, 0x42, 0x7F, 0x40, 0x00}, {0x42, 0x61, 0x51, 0x49, 0x46},
        {0x21, 0x41, 0x45, 0x4B, 0x31}, {0x18, 0x14, 0x12, 0x7F, 0x10}, {0x27, 0x45, 0x45, 0x45, 0x39},
        {0x3C, 0x4A, 0x49, 0x49, 0x30}, {0x01, 0x71, 0x09, 0x05, 0x03}, {0x36, 0x49, 0x49, 0x49, 0x36},
        {0x06, 0x49, 0x49, 0x29, 0x1E}, {0x7E, 0x11, 0x11, 0x11, 0x7E}, {0x7F, 0x49, 0x49, 0x49, 0x36},
        {0x3E, 0x41, 0x41, 0x41, 0x22}, {0x7F, 0x41, 0x41, 0x22, 0x1C}, {0x7F, 0x49, 0x49, 0x49, 0x41},
        {0x7F, 0x09, 0x09, 0x01, 0x01}, {0x3E, 0x41, 0x49, 0x49, 0x7A}, {0x7F, 0x08, 0x08, 0x08, 0x7F},
        {0x00, 0x41, 0x7F, 0x41, 0x00}, {0x20, 0x40, 0x41, 0x3F, 0x01}, {0x7F, 0x08, 0x14, 0x22, 0x41},
        {0x7F, 0x40, 0x40, 0x40, 0x40}, {0x7F, 0x02, 0x0C, 0x02, 0x7F}, {0x7F, 0x04, 0x08, 0x10, 0x7F},
        {0x3E, 0x41, 0x41, 0x41, 0x3E}, {0x7F, 0x09, 0x09, 0x09, 0x06}, {0x3E, 0x41, 0x51, 0x21, 0x5E},
        {0x7F, 0x09, 0x19, 0x29, 0x46}, {0x46, 0x49, 0x49, 0x49, 0x31}, {0x01, 0x01, 0x7F, 0x01, 0x01},
        {0x3F, 0x40, 0x40, 0x40, 0x3F}, {0x1F, 0x20, 0x40, 0x20, 0x1F}, {0x3F, 0x40, 0x38, 0x40, 0x3F},
        {0x63, 0x14, 0x08, 0x14, 0x63}, {0x07, 0x08, 0x70, 0x08, 0x07}, {0x61, 0x51, 0x49, 0x45, 0x43},
        {0x08, 0x08, 0x08, 0x08, 0x08}, {0x00, 0x60, 0x60, 0x00, 0x00}, {0x00, 0x36, 0x36, 0x00, 0x00},
        {0x20, 0x10, 0x08, 0x04, 0x02}, {0x00, 0x00, 0x5F, 0x00, 0x00}, {0x02, 0x01, 0x51, 0x09, 0x06},
    };

    /** Where shapes go: an image or a PDF page (y grows downwards in both). */
    interface Canvas {
        void rect(int x, int y, int w, int h, Color color);
    }

    /** A labelled box drawn on a page (a widget's area). */
    static final class Box {
        final int mX, mY, mW, mH;
        final String mLabel;

        Box(int x, int y, int w, int h, String label) {
            mX = x;
            mY = y;
            mW = w;
            mH = h;
            mLabel = label;
        }
    }

    private Placeholders() {
    }

    static Color color(String hex) {
        return new Color(Integer.parseInt(hex, 16));
    }

    private static Color mix(Color c, Color with, float amount) {
        return new Color(Math.round(c.getRed() + (with.getRed() - c.getRed()) * amount),
                Math.round(c.getGreen() + (with.getGreen() - c.getGreen()) * amount),
                Math.round(c.getBlue() + (with.getBlue() - c.getBlue()) * amount));
    }

    // ------------------------------------------------------------------ drawing

    private static void glyph(Canvas c, char ch, int x, int y, int scale, Color color) {
        int index = GLYPH_CHARS.indexOf(Character.toUpperCase(ch));
        if (index < 0) {
            return;
        }
        int[] columns = GLYPHS[index];
        for (int col = 0; col < 5; col++) {
            for (int row = 0; row < 7; row++) {
                if ((columns[col] >> row & 1) != 0) {
                    c.rect(x + col * scale, y + row * scale, scale, scale, color);
                }
            }
        }
    }

    private static void line(Canvas c, String text, int x, int y, int scale, Color color) {
        for (int i = 0; i < text.length(); i++) {
            glyph(c, text.charAt(i), x + i * 6 * scale, y, scale, color);
        }
    }

    private static List<String> wrap(String text, int maxChars) {
        List<String> lines = new ArrayList<>();
        String current = "";
        for (String word : text.trim().split("\\s+")) {
            if (current.isEmpty()) {
                current = word;
            } else if (current.length() + 1 + word.length() <= maxChars) {
                current = current + " " + word;
            } else {
                lines.add(current);
                current = word;
            }
        }
        lines.add(current);
        return lines;
    }

    /** Draws text centred in the area, wrapped at spaces, in the biggest scale (up to maxScale) that fits. */
    static void text(Canvas c, String text, int x, int y, int w, int h, int maxScale, Color color) {
        for (int scale = Math.max(1, maxScale); scale >= 1; scale--) {
            int maxChars = Math.max(1, (w + scale) / (6 * scale));
            List<String> lines = wrap(text, maxChars);
            boolean fits = lines.size() * 9 * scale - 2 * scale <= h;
            for (String l : lines) {
                fits &= l.length() <= maxChars;
            }
            if (fits || scale == 1) {
                int top = y + (h - (lines.size() * 9 * scale - 2 * scale)) / 2;
                for (String l : lines) {
                    int width = l.length() * 6 * scale - scale;
                    line(c, l, x + (w - width) / 2, top, scale, color);
                    top += 9 * scale;
                }
                return;
            }
        }
    }

    private static void frame(Canvas c, int x, int y, int w, int h, int t, Color color) {
        c.rect(x, y, w, t, color);
        c.rect(x, y + h - t, w, t, color);
        c.rect(x, y, t, h, color);
        c.rect(x + w - t, y, t, h, color);
    }

    /** A solid card with a label in the middle (covers, banners, icons, topic images). */
    static void card(Canvas c, int w, int h, Color bg, String label, String footer) {
        c.rect(0, 0, w, h, bg);
        int border = Math.max(2, Math.min(w, h) / 40);
        frame(c, border, border, w - 2 * border, h - 2 * border, Math.max(1, border / 2), mix(bg, Color.WHITE, 0.5f));
        int pad = border * 3;
        int labelHeight = footer == null ? h - 2 * pad : (h - 2 * pad) * 2 / 3;
        text(c, label, pad, pad, w - 2 * pad, labelHeight, Math.max(1, Math.min(w, h) / 24), Color.WHITE);
        if (footer != null) {
            text(c, footer, pad, pad + labelHeight, w - 2 * pad, h - 2 * pad - labelHeight,
                    Math.max(1, Math.min(w, h) / 40), mix(bg, Color.WHITE, 0.75f));
        }
    }

    /** An edition page: a light page, a coloured title band, a big page number and the widget boxes. */
    static void page(Canvas c, int w, int h, Color color, int number, String title, List<Box> boxes) {
        c.rect(0, 0, w, h, mix(color, Color.WHITE, 0.85f));
        int band = h / 8;
        c.rect(0, 0, w, band, color);
        text(c, title, w / 20, band / 8, w - w / 10, band * 3 / 4, band / 10, Color.WHITE);
        text(c, String.valueOf(number), 0, band, w, h * 45 / 100, h / 30, color);
        Color boxColor = mix(color, Color.BLACK, 0.25f);
        for (Box b : boxes) {
            c.rect(b.mX, b.mY, b.mW, b.mH, mix(color, Color.WHITE, 0.65f));
            frame(c, b.mX, b.mY, b.mW, b.mH, Math.max(2, w / 200), boxColor);
            text(c, b.mLabel, b.mX + b.mW / 20, b.mY + b.mH / 8, b.mW - b.mW / 10, b.mH * 3 / 4, b.mH / 20, boxColor);
        }
    }

    // ------------------------------------------------------------------ images

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    }

    static Canvas canvas(BufferedImage image) {
        final Graphics2D g = image.createGraphics();
        return new Canvas() {
            @Override
            public void rect(int x, int y, int w, int h, Color color) {
                g.setColor(color);
                g.fillRect(x, y, w, h);
            }
        };
    }

    static BufferedImage cardImage(int w, int h, Color bg, String label, String footer) {
        BufferedImage image = image(w, h);
        card(canvas(image), w, h, bg, label, footer);
        return image;
    }

    /**
     * Resizes for the cdn endpoint. "limit"/"fit" (or no aspect): keeps the aspect ratio inside the
     * given width and/or height; any other aspect ("topic", "fill"): fills width x height and crops
     * (gravity "top"/"bottom"/"left"/"right", else centred).
     */
    static BufferedImage resize(BufferedImage src, int width, int height, String aspect, String gravity) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        if (width <= 0 && height <= 0) {
            return src;
        }
        boolean fill = width > 0 && height > 0 && aspect != null && !aspect.equals("limit") && !aspect.equals("fit");
        double scale;
        if (fill) {
            scale = Math.max(width / (double) sw, height / (double) sh);
        } else if (width > 0 && height > 0) {
            scale = Math.min(width / (double) sw, height / (double) sh);
        } else {
            scale = width > 0 ? width / (double) sw : height / (double) sh;
        }
        int dw = Math.max(1, (int) Math.round(sw * scale));
        int dh = Math.max(1, (int) Math.round(sh * scale));
        int ow = fill ? width : dw;
        int oh = fill ? height : dh;
        int ox = (ow - dw) / 2;
        int oy = (oh - dh) / 2;
        if (fill && gravity != null) {
            if (gravity.contains("top")) oy = 0;
            if (gravity.contains("bottom")) oy = oh - dh;
            if (gravity.contains("left")) ox = 0;
            if (gravity.contains("right")) ox = ow - dw;
        }
        BufferedImage out = image(ow, oh);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, ox, oy, dw, dh, null);
        g.dispose();
        return out;
    }

    static byte[] jpeg(BufferedImage image, int quality) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ PDF

    /** One PDF page to draw: its size in points and the page drawing. */
    static final class PdfPage {
        final int mWidth, mHeight, mNumber;
        final Color mColor;
        final String mTitle;
        final List<Box> mBoxes;

        PdfPage(int width, int height, Color color, int number, String title, List<Box> boxes) {
            mWidth = width;
            mHeight = height;
            mColor = color;
            mNumber = number;
            mTitle = title;
            mBoxes = boxes;
        }
    }

    /** A PDF of the given pages, shapes only (no fonts). */
    static byte[] pdf(List<PdfPage> pages) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (PdfPage p : pages) {
                PDPage pdPage = new PDPage(new PDRectangle(p.mWidth, p.mHeight));
                document.addPage(pdPage);
                try (final PDPageContentStream stream = new PDPageContentStream(document, pdPage)) {
                    final int height = p.mHeight;
                    final IOException[] failure = new IOException[1];
                    Canvas canvas = new Canvas() {
                        @Override
                        public void rect(int x, int y, int w, int h, Color color) {
                            try {
                                stream.setNonStrokingColor(color);
                                stream.addRect(x, height - y - h, w, h);
                                stream.fill();
                            } catch (IOException e) {
                                failure[0] = e;
                            }
                        }
                    };
                    page(canvas, p.mWidth, p.mHeight, p.mColor, p.mNumber, p.mTitle, p.mBoxes);
                    if (failure[0] != null) {
                        throw failure[0];
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    // ------------------------------------------------------------------ other files

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** About half a second of silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz). */
    static byte[] mp3() {
        int frameLength = 417;
        byte[] bytes = new byte[frameLength * 20];
        for (int i = 0; i < bytes.length; i += frameLength) {
            bytes[i] = (byte) 0xFF;
            bytes[i + 1] = (byte) 0xFB;
            bytes[i + 2] = (byte) 0x90;
            bytes[i + 3] = (byte) 0x64;
        }
        return bytes;
    }

    /** A tiny MP4 container (ftyp and an empty mdat box): placeholder bytes, not a playable film. */
    static byte[] mp4() {
        return new byte[] {
            0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
            0, 0, 0, 8, 'm', 'd', 'a', 't'
        };
    }

    static byte[] html(String title, String body) {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head>\n<body>\n<h1>" + escape(title) + "</h1>\n" + body + "\n</body></html>\n";
        return page.getBytes(StandardCharsets.UTF_8);
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
