import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A file of frames: one byte, the frame count, then for each frame two bytes (big-endian) of length and that many PNG bytes.
public final class SpriteSheet {
    private byte[][] frameData;
    private Image[] frames;

    // mode 1 makes every frame's image at once, mode 0 only on loadFrame
    public SpriteSheet(int mode, InputStream is, int screenWidth, int screenHeight) throws IOException {
        DataInputStream in = new DataInputStream(is);
        int count = in.readUnsignedByte();
        frameData = new byte[count][];
        frames = new Image[count];
        for (int i = 0; i < count; i++) {
            frameData[i] = new byte[in.readUnsignedShort()];
            in.readFully(frameData[i]);
            if (mode == 1) loadFrame((byte) i);
        }
    }

    public int frameCount() {
        return frames.length;
    }

    public void loadFrame(byte frame) {
        if (frames[frame] == null)
            frames[frame] = Image.createImage(frameData[frame], 0, frameData[frame].length);
    }

    public void unloadFrame(byte frame) {
        frames[frame] = null;
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        drawFrame(g, frame, x, y, Graphics.TOP | Graphics.LEFT, false);
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int anchor, boolean mirror) {
        Image image = frames[frame];
        if (image == null) return;
        if (mirror)
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        else
            g.drawImage(image, x, y, anchor);
    }
}
