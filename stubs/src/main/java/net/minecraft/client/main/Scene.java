package net.minecraft.client.main;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_638;
import net.minecraft.class_638.Block;

import org.joml.Vector3f;

/**
 * The scene of the example client, which stands in for the game's client: plain text, one
 * statement per line, '#' starts a comment.
 * <pre>
 * frames N                         frames to run
 * render-distance N                in sections
 * world-height BOTTOM TOP          the world's lowest section y and one above its highest
 * loaded X1 Y1 Z1 X2 Y2 Z2         the loaded area, in section coordinates, both corners included
 * fill BLOCK X1 Y1 Z1 X2 Y2 Z2     blocks, in block coordinates, both corners included
 * block BLOCK X Y Z
 * camera FRAME X Y Z YAW PITCH     camera key, eased linearly to the next one
 * change FRAME BLOCK X Y Z         a block set at the start of a frame
 * load FRAME X1 Y1 Z1 X2 Y2 Z2     sections that come into range at the start of a frame, as "loaded"
 * unload FRAME X1 Y1 Z1 X2 Y2 Z2   sections that leave range at the start of a frame
 * quad X Y Z X Y Z X Y Z X Y Z     an immediate-mode translucent quad
 * </pre>
 * Blocks: air, stone, water, glass, pane_x, pane_z, cross, diagonal.
 */
public final class Scene {
    public int frames = 1;
    public int renderDistance = 4;
    public int bottomSection = -4;
    public int topSection = 20;
    public int[] loaded = new int[6];
    public final List<int[]> fills = new ArrayList<>();
    public final List<Block> fillBlocks = new ArrayList<>();
    public final List<float[]> cameras = new ArrayList<>();
    public final List<int[]> changes = new ArrayList<>();
    public final List<Block> changeBlocks = new ArrayList<>();
    public final List<int[]> loads = new ArrayList<>();
    public final List<int[]> unloads = new ArrayList<>();
    public final List<Vector3f[]> quads = new ArrayList<>();

    public static Scene read(Path path) throws IOException {
        return parse(Files.readAllLines(path));
    }

    public static Scene parse(List<String> lines) {
        Scene scene = new Scene();
        for (String line : lines) {
            int comment = line.indexOf('#');
            String[] words = (comment >= 0 ? line.substring(0, comment) : line).trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            switch (words[0]) {
                case "frames" -> scene.frames = Integer.parseInt(words[1]);
                case "render-distance" -> scene.renderDistance = Integer.parseInt(words[1]);
                case "world-height" -> {
                    scene.bottomSection = Integer.parseInt(words[1]);
                    scene.topSection = Integer.parseInt(words[2]);
                }
                case "loaded" -> scene.loaded = ints(words, 1, 6);
                case "fill" -> {
                    scene.fillBlocks.add(block(words[1]));
                    scene.fills.add(ints(words, 2, 6));
                }
                case "block" -> {
                    int[] at = ints(words, 2, 3);
                    scene.fillBlocks.add(block(words[1]));
                    scene.fills.add(new int[] {at[0], at[1], at[2], at[0], at[1], at[2]});
                }
                case "camera" -> {
                    float[] key = new float[6];
                    for (int i = 0; i < 6; i++) {
                        key[i] = Float.parseFloat(words[i + 1]);
                    }
                    scene.cameras.add(key);
                }
                case "change" -> {
                    scene.changeBlocks.add(block(words[2]));
                    int[] at = ints(words, 3, 3);
                    scene.changes.add(new int[] {Integer.parseInt(words[1]), at[0], at[1], at[2]});
                }
                case "load" -> scene.loads.add(ints(words, 1, 7));
                case "unload" -> scene.unloads.add(ints(words, 1, 7));
                case "quad" -> {
                    Vector3f[] corners = new Vector3f[4];
                    for (int i = 0; i < 4; i++) {
                        corners[i] = new Vector3f(Float.parseFloat(words[1 + i * 3]), Float.parseFloat(words[2 + i * 3]), Float.parseFloat(words[3 + i * 3]));
                    }
                    scene.quads.add(corners);
                }
                default -> throw new IllegalArgumentException("Unknown scene statement: " + line);
            }
        }
        if (scene.cameras.isEmpty()) {
            throw new IllegalArgumentException("A scene needs at least one camera key");
        }
        return scene;
    }

    public class_638 createWorld() {
        class_638 world = new class_638(this.bottomSection, this.topSection, 63);
        for (int i = 0; i < this.fills.size(); i++) {
            int[] box = this.fills.get(i);
            for (int x = Math.min(box[0], box[3]); x <= Math.max(box[0], box[3]); x++) {
                for (int y = Math.min(box[1], box[4]); y <= Math.max(box[1], box[4]); y++) {
                    for (int z = Math.min(box[2], box[5]); z <= Math.max(box[2], box[5]); z++) {
                        world.setBlock(x, y, z, this.fillBlocks.get(i));
                    }
                }
            }
        }
        return world;
    }

    /**
     * x, y, z, yaw, pitch at the frame.
     */
    public float[] cameraAt(int frame) {
        float[] previous = this.cameras.get(0);
        for (float[] key : this.cameras) {
            if (key[0] >= frame) {
                if (key[0] == previous[0]) {
                    return slice(key);
                }
                float t = (frame - previous[0]) / (key[0] - previous[0]);
                float[] pose = new float[5];
                for (int i = 0; i < 5; i++) {
                    pose[i] = previous[i + 1] + (key[i + 1] - previous[i + 1]) * t;
                }
                return pose;
            }
            previous = key;
        }
        return slice(previous);
    }

    private static float[] slice(float[] key) {
        return new float[] {key[1], key[2], key[3], key[4], key[5]};
    }

    private static int[] ints(String[] words, int from, int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = Integer.parseInt(words[from + i]);
        }
        return values;
    }

    private static Block block(String name) {
        return Block.valueOf(name.toUpperCase(Locale.ROOT));
    }
}
