import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// One map of a chapter, with its objects, random encounters, texts and event scripts.
public final class Stage {
    private static final int TILE = 24;
    private static final int BLOCKING = 8;

    public static SpriteSheet sprites;
    public byte viewX;
    public byte viewY;
    public byte rows;
    public byte cols;
    public byte[][] tiles;
    public byte objectCount;
    public byte[] npcX;
    public byte[] npcY;
    public byte[] objectSprites;
    public byte[] objectFlags;
    public byte encounterCount;
    public byte[] encounterEnemies;
    public byte[] encounterPositions;
    public String text;
    public short[] textStarts;
    public short[] textEnds;
    public byte[] commandTypes;
    public byte[] commandArg1;
    public byte[] commandArg2;
    public byte[] commandArg3;
    public byte[] commandArg4;
    public byte[] conditionTypes;
    public byte[] conditionMinX;
    public byte[] conditionMaxX;
    public byte[] conditionMinY;
    public byte[] conditionMaxY;
    public byte eventCount;
    public byte[] eventStates;
    public byte[][] eventConditions;
    public byte[][] eventCommands;

    /*
     * One map, all numbers one signed byte unless said otherwise:
     * rows, cols, then rows * cols tiles row by row (low 3 bits the frame in sprites, bit 3 blocks the way);
     * object count, then for each object x, y, frame in sprites, shown (0 hidden);
     * encounter count, then for each enemy id and its first frame in the enemy sheet;
     * the map's text (2 bytes of length, then UTF-8), text count, then for each
     * its first and last character (2 bytes each);
     * command count, then for each type and 4 arguments;
     * condition count, then for each type, min x, max x, min y, max y;
     * event count, then for each its state (0 once, above 0 repeatable, below 0 off),
     * its condition count and conditions, its command count and commands.
     */
    public void load(InputStream is, byte index) throws IOException {
        DataInputStream in = new DataInputStream(is);
        rows = in.readByte();
        cols = in.readByte();
        tiles = new byte[rows][cols];
        for (byte row = 0; row < rows; row++)
            in.readFully(tiles[row]);

        objectCount = in.readByte();
        npcX = new byte[objectCount];
        npcY = new byte[objectCount];
        objectSprites = new byte[objectCount];
        objectFlags = new byte[objectCount];
        for (byte i = 0; i < objectCount; i++) {
            npcX[i] = in.readByte();
            npcY[i] = in.readByte();
            objectSprites[i] = in.readByte();
            objectFlags[i] = in.readByte();
        }

        encounterCount = in.readByte();
        encounterEnemies = new byte[encounterCount];
        encounterPositions = new byte[encounterCount];
        for (byte i = 0; i < encounterCount; i++) {
            encounterEnemies[i] = in.readByte();
            encounterPositions[i] = in.readByte();
        }

        text = in.readUTF();
        byte count = in.readByte();
        textStarts = new short[count];
        textEnds = new short[count];
        for (byte i = 0; i < count; i++) {
            textStarts[i] = in.readShort();
            textEnds[i] = in.readShort();
        }

        count = in.readByte();
        commandTypes = new byte[count];
        commandArg1 = new byte[count];
        commandArg2 = new byte[count];
        commandArg3 = new byte[count];
        commandArg4 = new byte[count];
        for (byte i = 0; i < count; i++) {
            commandTypes[i] = in.readByte();
            commandArg1[i] = in.readByte();
            commandArg2[i] = in.readByte();
            commandArg3[i] = in.readByte();
            commandArg4[i] = in.readByte();
        }

        count = in.readByte();
        conditionTypes = new byte[count];
        conditionMinX = new byte[count];
        conditionMaxX = new byte[count];
        conditionMinY = new byte[count];
        conditionMaxY = new byte[count];
        for (byte i = 0; i < count; i++) {
            conditionTypes[i] = in.readByte();
            conditionMinX[i] = in.readByte();
            conditionMaxX[i] = in.readByte();
            conditionMinY[i] = in.readByte();
            conditionMaxY[i] = in.readByte();
        }

        eventCount = in.readByte();
        eventStates = new byte[eventCount];
        eventConditions = new byte[eventCount][];
        eventCommands = new byte[eventCount][];
        for (byte i = 0; i < eventCount; i++) {
            eventStates[i] = in.readByte();
            eventConditions[i] = new byte[in.readByte()];
            in.readFully(eventConditions[i]);
            eventCommands[i] = new byte[in.readByte()];
            in.readFully(eventCommands[i]);
        }
    }

    public boolean isWalkable(int x, int y) {
        if (x < 0 || y < 0 || x >= cols || y >= rows || (tiles[y][x] & BLOCKING) != 0) return false;
        for (byte i = 0; i < objectCount; i++)
            if (objectFlags[i] != 0 && npcX[i] == x && npcY[i] == y) return false;
        return true;
    }

    public void draw(Graphics g, byte facing, byte x, byte y) {
        int left = 120 - (TILE >> 1) - viewX * TILE;
        int top = 160 - (TILE >> 1) - viewY * TILE;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        for (int row = Math.max(0, -top / TILE); row < rows && top + row * TILE < 320; row++)
            for (int col = Math.max(0, -left / TILE); col < cols && left + col * TILE < 240; col++)
                sprites.drawFrame(g, tiles[row][col] & 7, left + col * TILE, top + row * TILE);
        for (byte i = 0; i < objectCount; i++)
            if (objectFlags[i] != 0) sprites.drawFrame(g, objectSprites[i], left + npcX[i] * TILE, top + npcY[i] * TILE);
        RpgCanvas.manSprites.drawFrame(g, facing, left + x * TILE, top + y * TILE);

        RpgCanvas game = RpgCanvas.instance;
        if (game.eventIndex < 0) return;
        byte command = eventCommands[game.eventIndex][RpgCanvas.eventStep];
        if (commandTypes[command] != 6) return;
        String str = text.substring(textStarts[commandArg2[command]], textEnds[commandArg2[command]] + 1);
        if (commandArg1[command] == 1) str = "迈  : " + str;
        if (commandArg1[command] == 2) str = "林肯: " + str;
        int lineHeight = RpgCanvas.lineHeight;
        RpgCanvas.drawPanel(g, 2, 312 - (lineHeight << 1) - 12, 237, 317, true);
        g.setColor(16777215);
        for (int line = 0; line < 2; line++) {
            int start = (RpgCanvas.textPage * 2 + line) * RpgCanvas.charsPerLine;
            if (start >= str.length()) break;
            g.drawString(str.substring(start, Math.min(start + RpgCanvas.charsPerLine, str.length())), 12,
                    312 - (lineHeight << 1) - 4 + line * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
