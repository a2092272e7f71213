// Part of the CMS stand-in (not real content): makes the folder a CmsStandIn answers from. prepare() copies
// stubs/sample (the JSON replies and the text media) into a work folder and writes the binary media the
// sample content names into its media/ folder: PNG and GIF pictures (javax.imageio), a one-page PDF, MP4
// placeholders (5 s of silent PCM audio, no picture) and silent AAC segments for the HLS playlist. None of it
// is real programme material.
package standins;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public final class SampleMedia {
    private SampleMedia() {
    }

    /** Copies sampleDir into workDir (replacing what is there) and writes the binary media into workDir/media. */
    public static void prepare(Path sampleDir, Path workDir) throws IOException {
        try (Stream<Path> files = Files.walk(sampleDir)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = workDir.resolve(sampleDir.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
        writeMedia(workDir.resolve("media"));
    }

    /** Writes the binary media files of the sample content into mediaDir. */
    public static void writeMedia(Path mediaDir) throws IOException {
        Files.createDirectories(mediaDir);
        image(mediaDir.resolve("poster.png"), "png", 640, 360, 0x1E88E5, 0xFFC107);
        image(mediaDir.resolve("banner.png"), "png", 800, 600, 0x43A047, 0xFFFFFF);
        image(mediaDir.resolve("promo.png"), "png", 640, 360, 0xE53935, 0x212121);
        image(mediaDir.resolve("second.png"), "png", 640, 360, 0x8E24AA, 0xFFFFFF);
        image(mediaDir.resolve("logo.png"), "png", 200, 100, 0xFFFFFF, 0x000000);
        image(mediaDir.resolve("spinner.gif"), "gif", 120, 120, 0xFB8C00, 0x000000);
        Files.write(mediaDir.resolve("menu.pdf"), pdf("Velsarex sample menu"));
        for (String name : new String[]{"clip1.mp4", "clip2.mp4", "clip3.mp4", "second.mp4"}) {
            Files.write(mediaDir.resolve(name), mp4(5000));
        }
        for (String name : new String[]{"live0.aac", "live1.aac", "live2.aac"}) {
            Files.write(mediaDir.resolve(name), adtsSilence(16));
        }
    }

    /** Two-colour stripes, so the picture has content and a size. */
    private static void image(Path file, String format, int width, int height, int colour, int stripe) throws IOException {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                picture.setRGB(x, y, ((x + y) / 40) % 2 == 0 ? colour : stripe);
            }
        }
        if (!ImageIO.write(picture, format, file.toFile())) {
            throw new IOException("no ImageIO writer for " + format);
        }
    }

    /** A one-page PDF 1.4 showing one line of text, with a correct cross-reference table. */
    static byte[] pdf(String line) {
        String stream = "BT /F1 28 Tf 72 700 Td (" + line + ") Tj ET";
        List<String> objects = List.of(
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * An MP4 file of durationMs of silence: one mono 16-bit PCM ('sowt') audio track at 8 kHz, so a player
     * has a real track and duration without needing a decoder.
     */
    static byte[] mp4(int durationMs) {
        int rate = 8000;
        int samples = rate / 1000 * durationMs;
        byte[] ftyp = box("ftyp", ascii("isom"), ints(0x200), ascii("isom"), ascii("mp41"));
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, durationMs, 0x00010000), shorts(0x0100), new byte[10], ints(matrix), new byte[24], ints(2));
        byte[] tkhd = box("tkhd", ints(0x00000003, 0, 0, 1, 0, durationMs, 0, 0), shorts(0, 0, 0x0100, 0), ints(matrix), ints(0, 0));
        byte[] mdhd = box("mdhd", ints(0, 0, 0, rate, samples), shorts(0x55C4, 0));
        byte[] hdlr = box("hdlr", ints(0, 0), ascii("soun"), ints(0, 0, 0), new byte[]{0});
        byte[] sowt = box("sowt", new byte[6], shorts(1), new byte[8], shorts(1, 16, 0, 0), ints(rate << 16));
        byte[] stsd = box("stsd", ints(0, 1), sowt);
        byte[] stts = box("stts", ints(0, 1, samples, 1));
        byte[] stsc = box("stsc", ints(0, 1, 1, samples, 1));
        byte[] stsz = box("stsz", ints(0, 2, samples));
        // the chunk offset is where the mdat payload starts: after ftyp, moov and the mdat header
        int moovSize = 8 + mvhd.length + 8 + tkhd.length + 8 + mdhd.length + hdlr.length + 8 + 16 + 36 + 8 + stsd.length + stts.length + stsc.length + stsz.length + 20;
        byte[] stco = box("stco", ints(0, 1, ftyp.length + moovSize + 8));
        byte[] dinf = box("dinf", box("dref", ints(0, 1), box("url ", ints(1))));
        byte[] minf = box("minf", box("smhd", ints(0, 0)), dinf, box("stbl", stsd, stts, stsc, stsz, stco));
        byte[] moov = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)));
        if (moov.length != moovSize) throw new IllegalStateException("moov size " + moov.length + " != " + moovSize);
        byte[] mdat = box("mdat", new byte[samples * 2]);
        return concat(ftyp, moov, mdat);
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] payload = concat(parts);
        return concat(ints(8 + payload.length), ascii(type), payload);
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (int v : values) buffer.putInt(v);
        return buffer.array();
    }

    private static byte[] shorts(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(2 * values.length);
        for (int v : values) buffer.putShort((short) v);
        return buffer.array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    /**
     * An HLS packed-audio segment: frames of ADTS AAC-LC (8 kHz, mono) silence, 1024 samples each. The silent
     * raw frame is a single channel element with no spectral data followed by the end element.
     */
    static byte[] adtsSilence(int frames) {
        byte[] frame = {(byte) 0xFF, (byte) 0xF1, 0x6C, 0x40, 0x01, 0x7F, (byte) 0xFC, 0x00, 0x00, 0x00, 0x07};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) out.writeBytes(frame);
        return out.toByteArray();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
