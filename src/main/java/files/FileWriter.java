package files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileWriter {
    private FileWriter() {
    }

    /**
     * Writes bytes to file, replacing whatever the file held before.
     */
    public static void writeBytes(File file, byte[] bytes) throws IOException {
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(bytes);
        }
    }
}
