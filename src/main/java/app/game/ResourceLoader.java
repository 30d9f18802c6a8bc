/*
 * Opens classpath resources and builds images, sprite frame sets and a text table from them.
 * openResource and loadImage turn a missing resource into a RuntimeException naming the path.
 * loadFrames reads an image name, loads that image, then reads frame records that all share it;
 * getText loads the text table on first use and keeps it.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    private static final ResourceLoader instance = new ResourceLoader();
    private static String[] texts;

    private ResourceLoader() {
    }

    public static InputStream openResource(String path) {
        InputStream resourceAsStream = instance.getClass().getResourceAsStream(path);
        if (resourceAsStream == null) {
            String message = "Resource not found: " + path;
            throw new RuntimeException(message);
        }
        return resourceAsStream;
    }

    public static String getText(int index) {
        if (texts == null) {
            texts = loadTexts();
        }
        // An index past the end gives an empty string; if loading failed the table is empty, so
        // every index from 0 up does.
        return index < texts.length ? texts[index] : "";
    }

    private static String[] loadTexts() {
        try {
            // Format is a short count followed by that many UTF strings; any failure yields an
            // empty table.
            DataInputStream data = new DataInputStream(openResource("/texts.utf"));
            String[] result = new String[data.readShort()];
            for (int i = 0; i < result.length; i++) {
                result[i] = data.readUTF();
            }
            data.close();
            return result;
        } catch (Throwable e) {
            return new String[0];
        }
    }

    private static Sprite[] readFrames(DataInputStream in, Image image) throws IOException {
        short count = in.readShort();
        // Each frame record takes 10 bytes, read in one block and sliced by offset.
        int size = count * 10;
        int offset = 0;
        byte[] data = new byte[size];
        readFully(in, data);
        Sprite[] sprites = new Sprite[count];
        for (int i = 0; i < count; i++) {
            sprites[i] = new Sprite(data, offset, image);
            offset += 10;
        }
        return sprites;
    }

    private static void readFully(InputStream in, byte[] data) throws IOException {
        int offset = 0;
        int read;
        do {
            // read may return fewer bytes than asked, so it loops until the buffer is full or the
            // stream ends.
            read = in.read(data, offset, data.length - offset);
            offset += read;
        } while (read != -1 && offset < data.length);
    }

    public static Sprite[] loadFrames(String path) {
        try {
            InputStream input = openResource(path);
            DataInputStream data = new DataInputStream(input);
            // The frame file starts with a UTF image name, stored without its leading slash.
            Sprite[] sprites = readFrames(data, loadImage("/" + data.readUTF()));
            data.close();
            return sprites;
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
        }
        if (image == null) {
            String message = "Image not found: " + path;
            throw new RuntimeException(message);
        }
        return image;
    }
}
