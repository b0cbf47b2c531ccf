/*
 * Stand-in for a camera's storage card, shared by the stand-in cameras (the iCatch SDK, the native bridge and
 * the camera web server in stubs/). The card is the folder standin.dir (default stubs/sample); the camera
 * family in range is standin.family (LY, V3, V316 or MSTAR01; unset: no camera in range).
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

public final class CameraStorage {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private CameraStorage() {
    }

    public static String family() {
        return System.getProperty("standin.family", "");
    }

    public static File dir() {
        File dir = new File(System.getProperty("standin.dir", "stubs/sample"));
        dir.mkdirs();
        return dir;
    }

    /** The media files, oldest first. */
    public static List<File> files() {
        List<File> list = new ArrayList<>();
        File[] all = dir().listFiles();
        for (File f : all == null ? new File[0] : all) {
            String n = f.getName().toUpperCase();
            if (f.isFile() && (isPhoto(f) || n.endsWith(".MP4") || n.endsWith(".MOV"))) {
                list.add(f);
            }
        }
        list.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        return list;
    }

    public static boolean isPhoto(File f) {
        String n = f.getName().toUpperCase();
        return n.endsWith(".JPG") || n.endsWith(".JPEG");
    }

    public static File addPhoto() throws IOException {
        File f = newFile("PICT%04d.jpg");
        write(f, jpeg(image(640, 480, new Color(40, 110, 180))));
        return f;
    }

    /** A minimal MP4: ftyp, then moov holding an mvhd with the duration (timescale 1000). */
    public static File addVideo(int seconds) throws IOException {
        File f = newFile("MOVI%04d.mp4");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The file holds only ftyp and a moov with an mvhd, so unlike a camera's recording it has
        // no tracks and no media data: a reader finds a length but no frames.
        out.writeInt(24);
        out.writeBytes("ftypisom");
        out.writeInt(0);
        out.writeBytes("isommp42");
        out.writeInt(116);
        out.writeBytes("moov");
        out.writeInt(108);
        out.writeBytes("mvhd");
        out.writeInt(0);            // version 0, flags
        out.writeInt(0);            // creation time
        out.writeInt(0);            // modification time
        out.writeInt(1000);         // timescale
        out.writeInt(seconds * 1000);
        out.writeInt(0x00010000);   // rate 1.0
        out.writeShort(0x0100);     // volume 1.0
        out.write(new byte[10]);
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int m : matrix) {
            out.writeInt(m);
        }
        out.write(new byte[24]);
        out.writeInt(2);            // next track id
        write(f, bytes.toByteArray());
        return f;
    }

    /** JPEG bytes: a photo scaled down to at most maxWidth wide, or a placeholder frame for a video. */
    public static byte[] thumbnail(File f, int maxWidth) throws IOException {
        BufferedImage src = isPhoto(f) ? ImageIO.read(f) : null;
        if (src == null) {
            return jpeg(image(maxWidth, maxWidth * 9 / 16, new Color(30, 30, 30)));
        }
        int w = Math.min(maxWidth, src.getWidth());
        int h = Math.max(1, src.getHeight() * w / src.getWidth());
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return jpeg(dst);
    }

    /** A video's length from the mvhd box inside moov (MP4 and MOV alike), 0 when there is none. */
    public static double videoSeconds(File f) {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            long end = in.length();
            long pos = 0;
            while (pos + 8 <= end) {
                in.seek(pos);
                long size = in.readInt() & 0xFFFFFFFFL;
                String type = readType(in);
                // Box sizes 0 and 1 end the search here with 0, whereas the MP4 format reads them
                // as a box running to the file's end or as a 64-bit size that follows.
                if (size < 8) {
                    return 0;
                }
                if (type.equals("moov")) {
                    end = pos + size;
                    pos += 8;
                    continue;
                }
                if (type.equals("mvhd")) {
                    int version = in.readUnsignedByte();
                    in.skipBytes(3 + (version == 1 ? 16 : 8));
                    long scale = in.readInt() & 0xFFFFFFFFL;
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                    return scale == 0 ? 0 : (double) duration / scale;
                }
                pos += size;
            }
        } catch (IOException e) {
            return 0;
        }
        return 0;
    }

    public static long totalBytes() {
        // The size and free space are those of the host file system holding the folder, not of a
        // card.
        return dir().getTotalSpace();
    }

    public static long freeBytes() {
        return dir().getUsableSpace();
    }

    public static void format() {
        // Unlike formatting a card, only JPEG, MP4 and MOV files are deleted; other files and
        // subfolders stay.
        for (File f : files()) {
            f.delete();
        }
    }

    private static String readType(RandomAccessFile in) throws IOException {
        byte[] b = new byte[4];
        in.readFully(b);
        return new String(b, "ISO-8859-1");
    }

    private static synchronized File newFile(String pattern) {
        List<String> names = new ArrayList<>();
        for (File f : files()) {
            names.add(f.getName().toUpperCase());
        }
        int n = 1;
        while (names.contains(String.format(pattern, n).toUpperCase())) {
            n++;
        }
        return new File(dir(), String.format(pattern, n));
    }

    private static BufferedImage image(int w, int h, Color color) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        return img;
    }

    private static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static void write(File f, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }
}
