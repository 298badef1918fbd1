import java.io.DataInputStream;
import java.io.IOException;

/** Reads the "/v" archive: entries of [byte id][int length][bytes]. */
public final class Decoder {
    /** Positions dis at the entry fileId and returns its length. */
    static int entryLength(int fileId, DataInputStream dis) throws IOException {
        while (true) {
            int id = dis.readUnsignedByte();
            int length = dis.readInt();
            if (id == fileId) {
                return length;
            }
            ProxyLink.skipFully(dis, length);
        }
    }
}
