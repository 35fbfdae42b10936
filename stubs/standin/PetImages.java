// Pixel work of the generation stand-in (GenerationEndpoints), plain JDK (java.awt.image, javax.imageio):
// separates a photo's subject from its background (the border colour, flood-filled inwards), draws
// the style variants and the action frames from that cut-out on a square transparent canvas, a cover
// on a backdrop of the subject's own colour, and encodes PNG and lossless WebP (VP8L, flat codes).
package standin;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

final class PetImages {
    /** Edge of the square canvas of candidates, frames and covers. */
    static final int SIZE = 320;
    private static final int WORK = 384;

    private PetImages() {
    }

    static BufferedImage read(byte[] bytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) throw new IOException("image_unreadable");
        return image;
    }

    /**
     * The subject of a photo on the canvas, or null when nothing stands apart from the background.
     * Body type "half" keeps the upper 62 % of the subject, "bust" the upper 42 %.
     */
    static BufferedImage cutout(byte[] photo, String bodyType) throws IOException {
        BufferedImage src = read(photo);
        double f = Math.min(1.0, (double) WORK / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * f));
        int h = Math.max(1, (int) Math.round(src.getHeight() * f));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        // Background: the median border colour; pixels near it and joined to the border.
        int border = 2 * (w + h) - 4;
        int[][] ch = new int[3][Math.max(1, border)];
        int n = 0;
        for (int i = 0; i < w * h; i++) {
            int x = i % w, y = i / w;
            if (x > 0 && y > 0 && x < w - 1 && y < h - 1) continue;
            for (int c = 0; c < 3; c++) ch[c][n] = (px[i] >> (16 - 8 * c)) & 0xff;
            n++;
        }
        int[] bg = new int[3];
        for (int c = 0; c < 3; c++) {
            int[] sorted = Arrays.copyOf(ch[c], n);
            Arrays.sort(sorted);
            bg[c] = sorted[n / 2];
        }
        double[] spread = new double[n];
        for (int i = 0; i < n; i++) spread[i] = dist(ch[0][i], ch[1][i], ch[2][i], bg);
        Arrays.sort(spread);
        double limit = Math.max(30, Math.min(110, spread[n * 9 / 10] * 1.5 + 12));
        boolean[] back = new boolean[w * h];
        int[] queue = new int[w * h];
        int head = 0, tail = 0;
        for (int i = 0; i < w * h; i++) {
            int x = i % w, y = i / w;
            if ((x == 0 || y == 0 || x == w - 1 || y == h - 1) && near(px[i], bg, limit)) {
                back[i] = true;
                queue[tail++] = i;
            }
        }
        while (head < tail) {
            int i = queue[head++], x = i % w;
            int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, i - w, i + w};
            for (int j : next) {
                if (j >= 0 && j < w * h && !back[j] && near(px[j], bg, limit)) {
                    back[j] = true;
                    queue[tail++] = j;
                }
            }
        }
        // The subject is the largest region left.
        int[] label = new int[w * h];
        int best = 0, bestSize = 0, regions = 0;
        for (int s = 0; s < w * h; s++) {
            if (back[s] || label[s] != 0) continue;
            regions++;
            head = 0;
            tail = 0;
            queue[tail++] = s;
            label[s] = regions;
            while (head < tail) {
                int i = queue[head++], x = i % w;
                int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, i - w, i + w};
                for (int j : next) {
                    if (j >= 0 && j < w * h && !back[j] && label[j] == 0) {
                        label[j] = regions;
                        queue[tail++] = j;
                    }
                }
            }
            if (tail > bestSize) {
                bestSize = tail;
                best = regions;
            }
        }
        if (bestSize < w * h / 50 || bestSize > w * h * 97 / 100) return null;
        int x0 = w, y0 = h, x1 = -1, y1 = -1;
        for (int i = 0; i < w * h; i++) {
            if (label[i] != best) continue;
            x0 = Math.min(x0, i % w);
            x1 = Math.max(x1, i % w);
            y0 = Math.min(y0, i / w);
            y1 = Math.max(y1, i / w);
        }
        if ("half".equals(bodyType)) y1 = y0 + (y1 - y0) * 62 / 100;
        else if ("bust".equals(bodyType)) y1 = y0 + (y1 - y0) * 42 / 100;
        BufferedImage subject = new BufferedImage(x1 - x0 + 1, y1 - y0 + 1, BufferedImage.TYPE_INT_ARGB);
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                int i = y * w + x;
                if (label[i] != best) continue;
                boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1
                        || label[i - 1] != best || label[i + 1] != best || label[i - w] != best || label[i + w] != best;
                subject.setRGB(x - x0, y - y0, ((edge ? 170 : 255) << 24) | (px[i] & 0xffffff));
            }
        }
        return place(subject, 0.78, 1.0, 1.0);
    }

    private static double dist(int r, int g, int b, int[] bg) {
        return Math.sqrt((r - bg[0]) * (r - bg[0]) + (g - bg[1]) * (g - bg[1]) + (b - bg[2]) * (b - bg[2]));
    }

    private static boolean near(int rgb, int[] bg, double limit) {
        return dist((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, bg) < limit;
    }

    /** image fitted into fill of the canvas (scaled sx, sy), centred, standing on the line at 90 %. */
    private static BufferedImage place(BufferedImage image, double fill, double sx, double sy) {
        double scale = fill * SIZE / Math.max(image.getWidth() * sx, image.getHeight() * sy);
        double w = image.getWidth() * scale * sx, h = image.getHeight() * scale * sy;
        BufferedImage out = canvas();
        Graphics2D g = smooth(out);
        g.drawImage(image, (int) Math.round((SIZE - w) / 2), (int) Math.round(SIZE * 0.9 - h),
                (int) Math.round(w), (int) Math.round(h), null);
        g.dispose();
        return out;
    }

    private static BufferedImage canvas() {
        return new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
    }

    private static Graphics2D smooth(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }

    /** A style of the cut-out: pixel (blocks), chibi (squat), picturebook (flat colours, dark outline); others keep it. */
    static BufferedImage style(BufferedImage cut, String style) {
        if ("chibi".equals(style)) return place(cut, 0.9, 1.12, 0.84);
        BufferedImage out = canvas();
        if ("pixel".equals(style)) {
            int block = 10;
            for (int y = 0; y < SIZE; y += block) {
                for (int x = 0; x < SIZE; x += block) {
                    int c = cut.getRGB(Math.min(SIZE - 1, x + block / 2), Math.min(SIZE - 1, y + block / 2));
                    int argb = (c >>> 24) < 128 ? 0 : c | 0xff000000;
                    for (int yy = y; yy < Math.min(SIZE, y + block); yy++) {
                        for (int xx = x; xx < Math.min(SIZE, x + block); xx++) out.setRGB(xx, yy, argb);
                    }
                }
            }
            return out;
        }
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int c = cut.getRGB(x, y);
                if ("picturebook".equals(style) && (c >>> 24) != 0) {
                    boolean edge = x == 0 || y == 0 || x == SIZE - 1 || y == SIZE - 1
                            || (cut.getRGB(x - 1, y) >>> 24) == 0 || (cut.getRGB(x + 1, y) >>> 24) == 0
                            || (cut.getRGB(x, y - 1) >>> 24) == 0 || (cut.getRGB(x, y + 1) >>> 24) == 0;
                    int r = ((c >> 16) & 0xff) / 64 * 64 + 32, gr = ((c >> 8) & 0xff) / 64 * 64 + 32, b = (c & 0xff) / 64 * 64 + 32;
                    c = edge ? 0xff2a2320 : 0xff000000 | r << 16 | gr << 8 | b;
                }
                out.setRGB(x, y, c);
            }
        }
        return out;
    }

    /**
     * The frames of an action drawn from the cut-out, each transformed about its feet:
     * ACT_IDLE_NORMAL breathes (11 frames), ACT_HAPPY jumps and ACT_SAY_HELLO sways (8 each).
     */
    static BufferedImage[] frames(BufferedImage cut, String action) {
        int count = "ACT_IDLE_NORMAL".equals(action) ? 11 : 8;
        BufferedImage[] frames = new BufferedImage[count];
        for (int i = 0; i < count; i++) {
            double t = (double) i / count;
            AffineTransform at = new AffineTransform();
            at.translate(SIZE / 2.0, SIZE * 0.9);
            if ("ACT_IDLE_NORMAL".equals(action)) {
                double s = Math.sin(2 * Math.PI * t);
                at.scale(1 - 0.02 * s, 1 + 0.035 * s);
            } else if ("ACT_HAPPY".equals(action)) {
                double up = Math.sin(Math.PI * i / (count - 1));
                at.translate(0, -0.14 * SIZE * up);
                at.scale(1 + 0.04 * (1 - up), 1 - 0.06 * (1 - up));
            } else {
                at.rotate(Math.toRadians(7 * Math.sin(2 * Math.PI * t)));
            }
            at.translate(-SIZE / 2.0, -SIZE * 0.9);
            frames[i] = canvas();
            Graphics2D g = smooth(frames[i]);
            g.drawImage(cut, at, null);
            g.dispose();
        }
        return frames;
    }

    /** The cut-out standing on an opaque backdrop that fades from a light tint of its mean colour. */
    static BufferedImage cover(BufferedImage cut) {
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int c = cut.getRGB(x, y);
                if ((c >>> 24) < 200) continue;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
                n++;
            }
        }
        n = Math.max(1, n);
        Color tint = new Color((int) (155 + r / n * 100 / 255), (int) (155 + g / n * 100 / 255), (int) (155 + b / n * 100 / 255));
        BufferedImage out = canvas();
        Graphics2D gr = smooth(out);
        gr.setPaint(new GradientPaint(0, 0, tint, 0, SIZE, Color.WHITE));
        gr.fillRect(0, 0, SIZE, SIZE);
        gr.setComposite(AlphaComposite.SrcOver);
        gr.drawImage(cut, 0, 0, null);
        gr.dispose();
        return out;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Lossless WebP: no transforms, one group of codes giving every byte value 8 bits. */
    static byte[] webp(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        Bits bits = new Bits();
        bits.put(0x2f, 8);
        bits.put(w - 1, 14);
        bits.put(h - 1, 14);
        bits.put(1, 1);
        bits.put(0, 3);
        bits.put(0, 3); // no transform, no colour cache, no meta codes
        for (int code = 0; code < 4; code++) {
            bits.put(0, 1);
            bits.put(12 - 4, 4); // code-length code lengths in order 17 18 0 1 2 3 4 5 16 6 7 8: "0" and "8" 1 bit each
            for (int len : new int[]{0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1}) bits.put(len, 3);
            bits.put(0, 1);
            for (int s = 0; s < (code == 0 ? 280 : 256); s++) bits.put(s < 256 ? 1 : 0, 1);
        }
        bits.put(1, 4); // distance: a simple code of the one symbol 0
        for (int argb : image.getRGB(0, 0, w, h, null, 0, w)) {
            for (int shift : new int[]{8, 16, 0, 24}) {
                int v = (argb >>> shift) & 0xff;
                for (int i = 7; i >= 0; i--) bits.put((v >> i) & 1, 1);
            }
        }
        bits.put(0, 7);
        byte[] data = bits.out.toByteArray();
        ByteArrayOutputStream riff = new ByteArrayOutputStream();
        int padded = data.length + (data.length & 1);
        riff.writeBytes("RIFF".getBytes());
        le32(riff, 12 + padded);
        riff.writeBytes("WEBPVP8L".getBytes());
        le32(riff, data.length);
        riff.writeBytes(data);
        if ((data.length & 1) != 0) riff.write(0);
        return riff.toByteArray();
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        for (int i = 0; i < 4; i++) out.write((v >> (8 * i)) & 0xff);
    }

    /** Bits packed from the lowest bit of each byte up, as VP8L reads them. */
    private static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc, used;

        void put(int value, int count) {
            for (int i = 0; i < count; i++) {
                acc |= ((value >> i) & 1) << used;
                if (++used == 8) {
                    out.write(acc);
                    acc = 0;
                    used = 0;
                }
            }
        }
    }
}
