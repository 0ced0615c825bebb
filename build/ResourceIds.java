import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build step: Debian's aapt always writes an empty attr type 0x01, so res/values/public.xml gives
 * every type one number up. This drops attr from the packaged apk and moves each 0x7fTT id down one
 * type, in resources.arsc and in the compiled XML, so the apk matches R.java.
 */
public final class ResourceIds {
  public static void main(String[] args) throws Exception {
    Path apk = Path.of(args[0]);
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    try (ZipInputStream input = new ZipInputStream(Files.newInputStream(apk));
         ZipOutputStream output = new ZipOutputStream(result)) {
      for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
        byte[] data = input.readAllBytes();
        if (entry.getName().equals("resources.arsc")) data = table(data);
        else if (entry.getName().endsWith(".xml")) references(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), 8, data.length);
        ZipEntry stored = new ZipEntry(entry.getName());
        stored.setMethod(ZipEntry.STORED);
        stored.setSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        stored.setCrc(crc.getValue());
        output.putNextEntry(stored);
        output.write(data);
      }
    }
    Files.write(apk, result.toByteArray());
  }

  /** Table header, global string pool, one package: type strings, key strings, then spec and type chunks. */
  private static byte[] table(byte[] data) {
    ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    int pkg = in.getShort(2) + in.getInt(in.getShort(2) + 4);
    int typeStrings = pkg + in.getInt(pkg + 268), keyStrings = pkg + in.getInt(pkg + 276);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(data, 0, typeStrings);
    // The type string pool loses its first offset ("attr"); the string bytes stay where they are.
    ByteBuffer pool = ByteBuffer.wrap(data, typeStrings, keyStrings - typeStrings).slice().order(ByteOrder.LITTLE_ENDIAN);
    int header = pool.getShort(2);
    pool.putInt(4, pool.getInt(4) - 4).putInt(8, pool.getInt(8) - 1).putInt(20, pool.getInt(20) - 4);
    if (pool.getInt(24) != 0) pool.putInt(24, pool.getInt(24) - 4);
    out.write(data, typeStrings, header);
    out.write(data, typeStrings + header + 4, keyStrings - typeStrings - header - 4);
    for (int chunk = keyStrings; chunk < data.length; chunk += in.getInt(chunk + 4)) {
      int type = in.getShort(chunk), size = in.getInt(chunk + 4);
      if ((type == 0x0201 || type == 0x0202) && data[chunk + 8] == 1) continue;
      if (type == 0x0201 || type == 0x0202) data[chunk + 8]--;
      if (type == 0x0201) entries(in, chunk);
      out.write(data, chunk, size);
    }
    byte[] table = out.toByteArray();
    int removed = data.length - table.length;
    ByteBuffer fixed = ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN);
    fixed.putInt(4, table.length).putInt(pkg + 4, fixed.getInt(pkg + 4) - removed);
    fixed.putInt(pkg + 276, fixed.getInt(pkg + 276) - 4).putInt(pkg + 272, Math.max(0, fixed.getInt(pkg + 272) - 1));
    return table;
  }

  /** Each entry of a type chunk: a plain value, or a map with a parent and named values. */
  private static void entries(ByteBuffer in, int chunk) {
    int count = in.getInt(chunk + 12), start = chunk + in.getInt(chunk + 16);
    for (int i = 0; i < count; i++) {
      int offset = in.getInt(chunk + in.getShort(chunk + 2) + 4 * i);
      if (offset == -1) continue;
      int entry = start + offset;
      if ((in.getShort(entry + 2) & 1) == 0) { value(in, entry + 8); continue; }
      in.putInt(entry + 8, down(in.getInt(entry + 8)));
      for (int map = entry + in.getShort(entry), end = map + 12 * in.getInt(entry + 12); map < end; map += 12) {
        in.putInt(map, down(in.getInt(map)));
        value(in, map + 4);
      }
    }
  }

  /** Walks compiled XML chunks and fixes the typed value of every attribute. */
  private static void references(ByteBuffer in, int from, int to) {
    for (int chunk = from; chunk < to; chunk += in.getInt(chunk + 4)) {
      if (in.getShort(chunk) != 0x0102) continue;
      int ext = chunk + in.getShort(chunk + 2);
      int first = ext + in.getShort(ext + 8), size = in.getShort(ext + 10), count = in.getShort(ext + 12);
      for (int i = 0; i < count; i++) value(in, first + i * size + 12);
    }
  }

  /** A Res_value: only references (1) and attribute references (2) hold ids. */
  private static void value(ByteBuffer in, int at) {
    int type = in.get(at + 3);
    if (type == 1 || type == 2) in.putInt(at + 4, down(in.getInt(at + 4)));
  }

  private static int down(int id) {
    return (id >>> 24) == 0x7f && ((id >>> 16) & 0xff) > 1 ? id - 0x10000 : id;
  }
}
