/*
 * Loads one level from a binary resource and holds its 16 by 8 brick grid. The constructor reads
 * the header, skips to the requested level's chunk, reads its enemy limits and three colours, then
 * reads tile codes while counting solid ones; removeSolid keeps that count and the player's score
 * in step. Static helpers pack and unpack tile codes: a byte pair, or a 6-bit sprite part with
 * hits left above it.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LevelMap {

    public int topColor;
    public int middleColor;
    public int bottomColor;
    public int solidCount;
    public int levelCount;
    public short[] tiles;
    public short maxEnemies;
    public short spawnSeconds;

    private GameScreen owner;

    public LevelMap(GameScreen owner, String path, int level) {
        try {
            this.owner = owner;

            InputStream raw = ResourceLoader.openResource(path);
            DataInputStream data = new DataInputStream(raw);

            short headerSize = data.readShort();
            data.readShort();
            // Stored value is the layout count, three layouts a level.
            this.levelCount = data.readShort() / 3;
            data.readShort();
            data.readShort();
            data.readShort();
            data.readShort();
            // skip to the chunk of the requested level
            data.skip((headerSize - 14) + (level * data.readShort()));

            short chunkSize = data.readShort();
            data.readShort();
            data.readShort();
            this.maxEnemies = data.readShort();
            this.spawnSeconds = data.readShort();
            this.topColor = data.readInt();
            this.middleColor = data.readInt();
            this.bottomColor = data.readInt();
            // The fields after chunkSize take 20 bytes, so this skips what remains of a chunk
            // whose size counts the bytes after its own field.
            data.skip(chunkSize - 20);

            // The stored value is a byte length, two bytes a tile: 256 gives 128 tiles.
            int count = data.readShort() / 2;
            this.tiles = new short[count];
            this.solidCount = 0;
            for (int i = 0; i < count; i++) {
                short value = data.readShort();
                this.tiles[i] = value;
                if (isSolid(value)) {
                    this.solidCount += 1;
                }
            }
            data.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    public static int pack(int low, int high) {
        return low | (high << 8);
    }

    public static int low(int code) {
        return code & 0xFF;
    }

    public static int lowBits(int code) {
        return code & 0x3F;
    }

    public static int high(int code) {
        return code >> 8;
    }

    /**
     * Low 6 bits hold the brick sprite minus 2; code 0 means sprite 2, code 63 means 65.
     */
    public static int spriteOf(int code) {
        return 3 + (code & 0x3F) - 1;
    }

    /**
     * Bits from 6 up hold the hits left minus 1; encode is the inverse of hitsOf.
     */
    public static int hitsOf(int code) {
        return (code >> 6) + 1;
    }

    /**
     * Example: colour 5 and 3 hits encode to 5 | 2 << 6 = 133; hitsOf(133) is 3 and spriteOf(133)
     * is 7.
     */
    public static int encode(int colour, int hits) {
        return (colour & 0x3F) | ((hits - 1) << 6);
    }

    private static boolean isSolid(int tile) {
        // Code 0 and codes 9 to 13 are not counted as solid.
        if (tile != 0 && (tile < 9 || tile > 13)) {
            return true;
        }
        return false;
    }

    public int getSolidCount() {
        return this.solidCount;
    }

    public void removeSolid(int tile) {
        if (isSolid(tile)) {
            this.owner.player.score += 1;
            this.solidCount -= 1;
        }
    }

    /**
     * Grid is 16 rows by 8 columns, stored row by row; outside it reads as empty.
     */
    public int getTile(int row, int col) {
        if (row >= 0 && row < 16 && col >= 0 && col < 8) {
            return this.tiles[col + (row * 8)];
        }
        return 0;
    }

    /**
     * No range check here, unlike getTile, so callers pass in-grid cells.
     */
    public void setTile(int tile, int row, int col) {
        this.tiles[col + (row * 8)] = (short) tile;
    }
}
