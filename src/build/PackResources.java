import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Build step: packs the text sources in src/main/resources-src into the
 * archives the MIDlet reads. "/t": an offset table, then file 0 (strings.txt:
 * short count, one UTF a line) and file 1 (pages.txt: per page its UTF url, its
 * elements [tag][UTF] and a 0; a line "=url" starts a page, other lines are the
 * tag character and the element, '|' standing for '\0'). "/v": entries
 * [byte id][int length][bytes], 64 from settings.txt and 65 from servers.txt,
 * whose lines are typed values (utf, bool, int, short, byte).
 * Usage: java PackResources.java SOURCE_DIR OUTPUT_DIR
 */
public class PackResources {
    public static void main(String[] args) throws IOException {
        Path src = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);

        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(strings);
        List<String> lines = read(src.resolve("strings.txt"));
        dos.writeShort(lines.size());
        for (String line : lines) {
            dos.writeUTF(line);
        }

        ByteArrayOutputStream pages = new ByteArrayOutputStream();
        dos = new DataOutputStream(pages);
        boolean open = false;
        for (String line : read(src.resolve("pages.txt"))) {
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("=")) {
                if (open) {
                    dos.write(0);
                }
                dos.writeUTF(line.substring(1));
                open = true;
            }
            else {
                dos.write(line.charAt(0));
                dos.writeUTF(line.substring(1).replace('|', '\0'));
            }
        }
        dos.write(0);

        byte[][] files = { strings.toByteArray(), pages.toByteArray() };
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        dos = new DataOutputStream(t);
        int start = 4 * (files.length + 1);
        for (int i = 0; i <= files.length; i++) {
            dos.writeInt(start - 4 * i - 8);
            start += i < files.length ? files[i].length : 0;
        }
        for (byte[] file : files) {
            dos.write(file);
        }
        Files.write(out.resolve("t"), t.toByteArray());

        ByteArrayOutputStream v = new ByteArrayOutputStream();
        dos = new DataOutputStream(v);
        String[] names = { "settings.txt", "servers.txt" };
        for (int i = 0; i < names.length; i++) {
            byte[] entry = typed(read(src.resolve(names[i])));
            dos.write(64 + i);
            dos.writeInt(entry.length);
            dos.write(entry);
        }
        Files.write(out.resolve("v"), v.toByteArray());
    }

    private static List<String> read(Path file) throws IOException {
        return Files.readAllLines(file, StandardCharsets.UTF_8);
    }

    private static byte[] typed(List<String> lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        for (String line : lines) {
            int space = line.indexOf(' ');
            String type = space < 0 ? line : line.substring(0, space);
            String value = space < 0 ? "" : line.substring(space + 1);
            switch (type) {
                case "utf": dos.writeUTF(value); break;
                case "bool": dos.writeBoolean(Boolean.parseBoolean(value)); break;
                case "int": dos.writeInt(Integer.parseInt(value)); break;
                case "short": dos.writeShort(Integer.parseInt(value)); break;
                case "byte": dos.write(Integer.parseInt(value)); break;
                case "": break;
                default: throw new IOException("unknown type: " + line);
            }
        }
        return bytes.toByteArray();
    }
}
