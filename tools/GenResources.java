import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources under src/main/resources from the readable tables in tools/:
 * blank placeholder art (each PNG one plain colour), an empty MIDI tune, the unit table
 * (tools/units.txt) and the ten levels (tools/levels/l1.txt .. l10.txt).
 * Run from the project root: java tools/GenResources.java
 */
public class GenResources {
	static final String OUT = "src/main/resources";

	/** res entries 0..58: width, height, ARGB colour. */
	static final int[][] RES = {
		// 0-7 terrain: sand, sand, sand, mountain, mountain, asphalt, asphalt, asphalt
		{22, 22, 0xFFC8A060}, {22, 22, 0xFFC09858}, {22, 22, 0xFFD0A868}, {22, 22, 0xFF806040},
		{22, 22, 0xFF705030}, {22, 22, 0xFF505050}, {22, 22, 0xFF585858}, {22, 22, 0xFF606060},
		// 8-11 sand/mountain edges, 12-15 mountain/80-81 edges: right, up, left, down
		{2, 22, 0xFF604020}, {22, 2, 0xFF604020}, {2, 22, 0xFF604020}, {22, 2, 0xFF604020},
		{2, 22, 0xFF402010}, {22, 2, 0xFF402010}, {2, 22, 0xFF402010}, {22, 2, 0xFF402010},
		// 16-36 unit types
		{14, 14, 0xFF2E8B57}, {14, 14, 0xFF006400}, {16, 12, 0xFFB0C4DE}, {18, 16, 0xFF556B2F},
		{18, 14, 0xFF8B0000}, {16, 12, 0xFF4682B4}, {18, 18, 0xFFCD853F}, {16, 16, 0xFFFF4500},
		{16, 16, 0xFF9932CC}, {18, 18, 0xFF2F4F4F}, {14, 14, 0xFF008B8B}, {18, 16, 0xFF483D8B},
		{10, 10, 0xFF202020}, {20, 10, 0xFF808080}, {18, 18, 0xFF696969}, {20, 20, 0xFFDAA520},
		{20, 20, 0xFF20B2AA}, {22, 22, 0xFFF5F5DC}, {22, 22, 0xFFD3D3D3}, {22, 22, 0xFFBC8F8F},
		{22, 22, 0xFFE6E6FA},
		// 37-41 unused
		{1, 1, 0x00000000}, {1, 1, 0x00000000}, {1, 1, 0x00000000}, {1, 1, 0x00000000},
		{1, 1, 0x00000000},
		// 42-45 team marks of players 0-3
		{6, 6, 0xFF0000FF}, {6, 6, 0xFFFF0000}, {6, 6, 0xFF00C000}, {6, 6, 0xFFFFFF00},
		// 46 reachable cell, 47 attack range, 48 cursor, 49 target cursor
		{22, 22, 0x6000FF00}, {22, 22, 0x60FF0000}, {22, 22, 0x70FFFFFF}, {22, 22, 0x90FF0000},
		// 50-52 explosion frames
		{12, 12, 0xFFFF8000}, {14, 14, 0xFFFF2000}, {10, 10, 0xFFFFFF00},
		// 53 right, 54 top, 55 left, 56 bottom frame border
		{4, 20, 0xFF3C2814}, {20, 4, 0xFF3C2814}, {4, 20, 0xFF3C2814}, {20, 4, 0xFF3C2814},
		// 57 path mark, 58 mark over a unit that has acted
		{6, 6, 0xFFFFFFFF}, {4, 4, 0xFF000000},
	};

	public static void main(String[] args) throws IOException {
		new File(OUT + "/img176x208").mkdirs();
		new File(OUT + "/musicMID").mkdirs();
		write("font", png(216, 60, 0xFFE8D8B0));
		write("img176x208/portal.example", png(176, 208, 0xFF8B3A1A));
		write("img176x208/drunker.png", png(150, 150, 0xFFA0522D));
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(pack);
		List<byte[]> images = new ArrayList<>();
		for (int[] r : RES) {
			images.add(png(r[0], r[1], r[2]));
		}
		out.writeInt(images.size());
		for (byte[] b : images) {
			out.writeInt(b.length);
		}
		for (byte[] b : images) {
			out.write(b);
		}
		write("img176x208/res", pack.toByteArray());
		// Format 0, one track, 96 ticks a beat; the track holds only its end.
		write("musicMID/music.mid", new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0});
		write("img176x208/units", units());
		for (int n = 1; n <= 10; n++) {
			write("img176x208/l" + n, level("tools/levels/l" + n + ".txt"));
		}
	}

	static void write(String path, byte[] data) throws IOException {
		try (FileOutputStream f = new FileOutputStream(OUT + "/" + path)) {
			f.write(data);
		}
	}

	static byte[] png(int w, int h, int argb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, argb);
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	static List<String> lines(String path) throws IOException {
		List<String> result = new ArrayList<>();
		for (String l : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
			int hash = l.indexOf('#');
			if (hash >= 0) {
				l = l.substring(0, hash);
			}
			if (!l.trim().isEmpty()) {
				result.add(l.trim());
			}
		}
		return result;
	}

	/** units.txt: type name | 16 attributes | 10 terrain costs. */
	static byte[] units() throws IOException {
		List<String> rows = lines("tools/units.txt");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeInt(rows.size());
		for (int part = 1; part <= 2; part++) {
			for (String row : rows) {
				for (String v : row.split("\\|")[part].trim().split("\\s+")) {
					out.writeInt(Integer.parseInt(v));
				}
			}
		}
		return b.toByteArray();
	}

	static final Map<Character, Integer> TILES = new HashMap<>();
	static {
		String letters = ".,:Mm=-_";
		for (int i = 0; i < letters.length(); i++) {
			TILES.put(letters.charAt(i), i);
		}
		TILES.put('X', 80);
		TILES.put('x', 81);
	}

	/**
	 * Level text: "map" then one line of tile letters a row, "start" then commands, "script" then
	 * "word : command" pairs, "text" then one text a line (text 0 the mission, the last the
	 * victory).
	 */
	static byte[] level(String path) throws IOException {
		List<String> map = new ArrayList<>(), start = new ArrayList<>(), script = new ArrayList<>(),
				texts = new ArrayList<>();
		List<String> section = null;
		for (String l : lines(path)) {
			switch (l) {
				case "map": section = map; continue;
				case "start": section = start; continue;
				case "script": section = script; continue;
				case "text": section = texts; continue;
				default: section.add(l);
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeInt(map.get(0).length());
		out.writeInt(map.size());
		for (String row : map) {
			for (char c : row.toCharArray()) {
				out.writeByte(TILES.get(c));
			}
		}
		out.writeInt(script.size());
		for (String pair : script) {
			String[] p = pair.split(":");
			out.writeInt(encode(p[0]));
			out.writeInt(encode(p[1]));
		}
		out.writeInt(start.size());
		for (String c : start) {
			out.writeInt(encode(c));
		}
		out.writeInt(texts.size());
		for (String t : texts) {
			out.writeUTF(t);
		}
		return b.toByteArray();
	}

	/** Opcode, then the layout of its arguments: b = next byte (b2, b3, b4), v = low 16 bits. */
	static final Map<String, Object[]> OPS = new HashMap<>();
	static {
		Object[][] ops = {
			// conditions
			{"turn", 1, "bv"}, {"oil>=", 2, "bv"}, {"var>=", 7, "bv"}, {"oil<", 8, "bv"},
			{"var<", 9, "bv"},
			// triggers: a player list such as 0123 gives the bits 0x10 << player
			{"dies", 3, "bp"}, {"enters", 5, "bbbp"}, {"cell", 6, "bb"},
			// commands
			{"spawn", 100, "tbbb"}, {"spawn2", 200, "tbbb"}, {"msg", 1, "b"}, {"oilset", 2, "bv"},
			{"oilsub", 3, "bv"}, {"oiladd", 4, "bv"}, {"gameover", 5, ""}, {"win", 6, ""},
			{"varset", 9, "bv"}, {"varadd", 10, "bv"}, {"varsub", 11, "bv"},
			{"hostile", 12, "bbb"}, {"guard", 13, "bbb"}, {"follow", 14, "bb"}, {"radius", 15, "bb"},
			{"mark", 16, "bbb"}, {"owner", 17, "bb"}, {"remove", 18, "b"},
		};
		for (Object[] op : ops) {
			OPS.put((String) op[0], op);
		}
	}

	static int encode(String text) {
		String[] t = text.trim().split("\\s+");
		Object[] op = OPS.get(t[0]);
		if (op == null) {
			throw new IllegalArgumentException("unknown: " + text);
		}
		int top = (Integer) op[1];
		int word = 0;
		int shift = 16;
		String layout = (String) op[2];
		for (int i = 0; i < layout.length(); i++) {
			String arg = t[i + 1];
			switch (layout.charAt(i)) {
				case 't': top += Integer.parseInt(arg); break;
				case 'b': word |= Integer.parseInt(arg) << shift; shift -= 8; break;
				case 'v': word |= Integer.parseInt(arg); break;
				case 'p':
					for (char c : arg.toCharArray()) {
						top |= 0x10 << (c - '0');
					}
					break;
			}
		}
		return top << 24 | word;
	}
}
