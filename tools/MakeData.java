/*
 * Writes every resource the game loads into the directory named by the first argument. These are
 * one-colour PNGs for sprites and screens, short MIDI files, and binary tables for images,
 * modules, animations, level settings, maps, scenes and cinemas. Each table is built with Out, a
 * DataOutputStream over a byte buffer whose chained writers wrap IOException in RuntimeException.
 * blocks then packs each set of tables into a counted list with end offsets. The IMAGE table feeds
 * the PNGs, the module rectangles and the animation boxes, so a size changed there stays
 * consistent in all three. Scenes are built in the shared static scene and count: begin resets
 * them, and finish must close each scene before the next begin.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources: the .bin data (in the layouts that GameView, Animation,
 * TileMap and Sprite read), plain one-colour placeholder PNGs and short MIDI tunes.
 * Run from the project root: java tools/MakeData.java src/main/resources
 */
public class MakeData {
	/**
	 * Target directory. It must be set before any writer runs, since write and png resolve file
	 * names against it.
	 */
	static File out;

	public static void main(String[] args) throws IOException {
		// Without an argument, output goes to src/main/resources relative to the working
		// directory.
		out = new File(args.length > 0 ? args[0] : "src/main/resources");
		out.mkdirs();
		images();
		pngs();
		music();
		write("img.bin", blocks(imgBin()));
		write("mod.bin", blocks(modBin()));
		write("anim.bin", blocks(animBlocks()));
		write("addi.bin", blocks(addiBin()));
		write("map.bin", blocks(mapBin(false), mapBin(true)));
		write("scn.bin", blocks(scenes()));
		// The two arrays run in parallel: block k of ctext.bin holds the lines that block k of
		// cinema.bin refers to by index.
		byte[][][] cinemas = cinemas();
		write("cinema.bin", blocks(cinemas[0]));
		write("ctext.bin", blocks(cinemas[1]));
	}

	// ---- output helpers ----

	static class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		/**
		 * Writes the low 8 bits of each value, so negative offsets such as −4 are stored as
		 * two's-complement bytes (0xFC).
		 */
		Out b(int... v) {
			for (int x : v) {
				try { writeByte(x); } catch (IOException e) { throw new RuntimeException(e); }
			}
			return this;
		}

		/**
		 * Writes the low 16 bits of each value, big-endian.
		 */
		Out s(int... v) {
			for (int x : v) {
				try { writeShort(x); } catch (IOException e) { throw new RuntimeException(e); }
			}
			return this;
		}

		Out i(int v) {
			try { writeInt(v); } catch (IOException e) { throw new RuntimeException(e); }
			return this;
		}

		Out l(long v) {
			try { writeLong(v); } catch (IOException e) { throw new RuntimeException(e); }
			return this;
		}

		Out utf(String text) {
			try { writeUTF(text); } catch (IOException e) { throw new RuntimeException(e); }
			return this;
		}

		Out bytes(byte[] data) {
			try { write(data); } catch (IOException e) { throw new RuntimeException(e); }
			return this;
		}

		byte[] get() {
			// Reads the wrapped buffer through the inherited out field. DataOutputStream keeps no
			// buffer of its own, so every write so far is included.
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	// block container: s16 count, count x s32 end offset, payload
	static byte[] blocks(byte[]... parts) {
		// For parts of 3 and 5 bytes this writes a count of 2, the end offsets 3 and 8, and then
		// the 8 payload bytes, 18 bytes in all. Offsets are relative to the start of the payload.
		Out o = new Out().s(parts.length);
		int end = 0;
		for (byte[] p : parts) {
			end += p.length;
			o.i(end);
		}
		for (byte[] p : parts) {
			o.bytes(p);
		}
		return o.get();
	}

	static void write(String name, byte[] data) throws IOException {
		// Overwrites any existing file of that name.
		FileOutputStream f = new FileOutputStream(new File(out, name));
		f.write(data);
		f.close();
	}

	static void png(String name, int w, int h, int argb) throws IOException {
		// TYPE_INT_ARGB keeps the alpha byte, so partly transparent colours such as 0x60000000 for
		// the shadows reach the PNG.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, argb);
			}
		}
		ImageIO.write(img, "png", new File(out, name));
	}

	static int opaque(int rgb) {
		// Forces the alpha byte to 0xFF, so a plain 0xRRGGBB colour comes out fully opaque.
		return 0xFF000000 | rgb;
	}

	// ---- images in img.bin: id k is /i<k>.png, module set k is its whole rectangle ----

	static final int IMAGES = 30;
	/**
	 * Drawn as the second image of headed animations, at the nose of each frame.
	 */
	static final int NOSE = 23;   // marker showing a plane's or missile's heading
	static final int RUBBLE = 24; // destroyed ground and sea targets
	/**
	 * Image id of the tile sheet, which addiBin writes into every level.
	 */
	static final int TILES = 0;
	// width, height, colour of image id k (0 = no file)
	static final int[][] IMAGE = new int[IMAGES][];

	static {
		// Each entry holds width, height and colour. Ids 25, 26 and 28 stay null, and imgBin and
		// modBin fall back to id 16 for them.
		IMAGE[0] = new int[]{80, 20, 0};         // tile sheet, drawn by tiles()
		IMAGE[1] = new int[]{24, 24, 0x3C8CFF};  // player plane
		IMAGE[2] = new int[]{6, 6, 0x202020};    // bomb
		IMAGE[3] = new int[]{14, 14, 0x6B7A2A};  // tank
		IMAGE[4] = new int[]{6, 6, 0xFF8C00};    // missile
		IMAGE[5] = new int[]{20, 20, 0x7A1E1E};  // wreck
		IMAGE[6] = new int[]{20, 20, 0xD02020};  // missile launcher
		IMAGE[7] = new int[]{20, 20, 0x8B5A2B};  // target
		IMAGE[8] = new int[]{40, 16, 0x7C8C9C};  // ship
		IMAGE[9] = new int[]{22, 22, 0xE04040};  // enemy plane
		IMAGE[10] = new int[]{22, 22, 0xE06040};
		IMAGE[11] = new int[]{22, 22, 0xE04070};
		IMAGE[12] = new int[]{20, 20, 0xE8C020}; // fuel depot
		IMAGE[13] = new int[]{16, 16, 0xFFFFFF}; // loading icon
		IMAGE[14] = new int[]{80, 24, 0x4C5C6C}; // command ship
		IMAGE[15] = new int[]{160, 40, 0x505050}; // bridge wreck (the intact bridge is map tiles)
		IMAGE[16] = new int[]{8, 8, 0x808080};
		IMAGE[17] = new int[]{20, 20, 0xA0522D};
		IMAGE[18] = new int[]{20, 20, 0xC06030};
		IMAGE[19] = new int[]{8, 8, 0x808080};
		IMAGE[20] = new int[]{10, 10, 0x30E030}; // energy tube
		IMAGE[21] = new int[]{120, 40, 0x20A040}; // mission won
		IMAGE[22] = new int[]{120, 40, 0xA02020}; // mission failed
		IMAGE[NOSE] = new int[]{6, 6, 0xFFFFFF};
		IMAGE[RUBBLE] = new int[]{20, 20, 0x303030};
		IMAGE[27] = new int[]{120, 60, 0x000000}; // only its height is used
		IMAGE[29] = new int[]{240, 320, 0x0A2A4A}; // menu background
	}

	static int w(int id) {
		// The id must have an entry in IMAGE.
		return IMAGE[id][0];
	}

	static int h(int id) {
		return IMAGE[id][1];
	}

	static void images() throws IOException {
		// Starts at 1 because the tile sheet, id 0, gets four coloured columns below rather than
		// one colour.
		for (int k = 1; k < IMAGES; k++) {
			if (IMAGE[k] != null) {
				png("i" + k + ".png", w(k), h(k), opaque(IMAGE[k][2]));
			}
		}
		// tile sheet: 0 ground, 1 water, 2 ground marker, 3 bridge deck
		int[] tiles = {0x3C7A32, 0x1E5AA0, 0x336A2B, 0x8A8A80};
		BufferedImage img = new BufferedImage(80, 20, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 80; x++) {
			for (int y = 0; y < 20; y++) {
				// Each 20 px column is one tile: x 0–19 gives tile 0 (ground), x 20–39 tile 1
				// (water), and so on up to x 79.
				img.setRGB(x, y, opaque(tiles[x / 20]));
			}
		}
		ImageIO.write(img, "png", new File(out, "i0.png"));
	}

	static byte[] imgBin() {
		Out o = new Out().s(IMAGES);
		for (int k = 0; k < IMAGES; k++) {
			// The file number sits in the high byte and 0 in the low byte. Id 5 gives 0x0500, and
			// an id without an image points at file 16.
			o.s((IMAGE[k] != null ? k : 16) << 8); // file number, no palette
		}
		// A zero short closes the table.
		return o.s(0).get();
	}

	static byte[] modBin() {
		Out o = new Out().s(IMAGES);
		for (int k = 0; k < IMAGES; k++) {
			int[] size = IMAGE[k] != null ? IMAGE[k] : IMAGE[16];
			// Each module set holds one module: the image's whole rectangle from (0, 0).
			o.s(1).s(0, 0, size[0], size[1]);
		}
		return o.get();
	}

	// ---- anim.bin ----

	static final int[] ANGLES = {270, 240, 210, 180, 150, 120, 90, 60, 30, 0, 330, 300};

	// a frame drawing image ref `ref` centred, with the three boxes (A hit, B world, C bound)
	static void frame(Out o, int id, int ref, int[] nose, int hitHalf) {
		int hw = w(id) / 2, hh = h(id) / 2;
		// A frame begins with its part count: the image alone, or the image plus the nose marker.
		// Each part is a ref index, two zeros and an x, y offset. The offset −hw, −hh centres the
		// image on the sprite's position.
		o.b(nose == null ? 1 : 2);
		o.s(ref, 0, 0, -hw, -hh);
		if (nose != null) {
			// Ref index 1 is the second image ref, the nose marker. Subtracting 3 centres its 6 ×
			// 6 square on the nose point.
			o.s(1, 0, 0, nose[0] - 3, nose[1] - 3);
		}
		// Three boxes follow. The first and last are half-extents as bytes; half-widths up to 80
		// (image 15) fit a signed byte. The middle box is shorts of ±hitHalf.
		o.b(-hw, -hh, hw, hh);
		o.s(-hitHalf, -hitHalf, hitHalf, hitHalf);
		o.b(-hw, -hh, hw, hh);
	}

	static void seq(Out o, int frame, int duration, int vx, int vy, int next) {
		// A one-frame sequence: frame index and duration, then x and y velocity, two zeros, the
		// index of the sequence played next, and two zeros.
		o.b(1).s(frame, duration).b(vx, vy, 0, 0, next, 0, 0);
	}

	static byte[] animBlock(int id) {
		Out o = new Out();
		// Images 1 and 9–11 are planes with 12 headings and 5 actions each, 60 sequences in all.
		// The missile, image 4, has 12 headings and 3 sequences each, 36 in all.
		boolean turret = id == 1 || id == 9 || id == 10 || id == 11;
		boolean headed = turret || id == 4;
		// rubbleSeqs lists the sequences that show frame 1, the rubble frame, and have no
		// movement.
		int[] rubbleSeqs = {};
		int seqs = 1;
		switch (id) {
			case 3: seqs = 8; rubbleSeqs = new int[]{1, 3, 5, 7}; break;
			case 6: seqs = 5; rubbleSeqs = new int[]{4}; break;
			case 7: case 17: case 18: seqs = 4; rubbleSeqs = new int[]{1, 3}; break;
			case 8: seqs = 12; rubbleSeqs = new int[]{8, 9, 10, 11}; break;
			case 12: seqs = 4; rubbleSeqs = new int[]{2, 3}; break;
			case 14: seqs = 9; rubbleSeqs = new int[]{8}; break;
			case 15: seqs = 3; break;
			case 2: seqs = 2; break;
			case 4: seqs = 36; break;
			default: if (turret) seqs = 60;
		}
		boolean rubble = rubbleSeqs.length > 0;
		// image refs
		int[] refs = refs(id);
		o.b(refs.length);
		for (int r : refs) {
			o.s(r, r);
		}
		// frames
		// the world box of bombs (blast), missiles (fast: wider than a step) and energy tubes
		int hitHalf = id == 2 ? 14 : id == 4 ? 10 : id == 20 ? 8 : Math.max(w(id), h(id)) / 2;
		if (headed) {
			o.s(12);
			for (int dir = 0; dir < 12; dir++) {
				// For the 24 px player, r is 14. Heading 0 at 270° puts the nose at (0, −14),
				// straight up, and heading 6 at 90° puts it at (0, 14), straight down.
				int r = w(id) / 2 + 2;
				frame(o, id, 0, new int[]{cos(r, ANGLES[dir]), sin(r, ANGLES[dir])}, hitHalf);
			}
		} else if (id == 13) {
			o.s(4);
			int[][] corners = {{-6, -6}, {6, -6}, {6, 6}, {-6, 6}};
			for (int f = 0; f < 4; f++) {
				// The loading icon has 4 frames, each placing the marker at a different corner of
				// the 16 px square.
				o.b(2).s(0, 0, 0, -8, -8).s(1, 0, 0, corners[f][0] - 3, corners[f][1] - 3);
				o.b(-8, -8, 8, 8).s(-8, -8, 8, 8).b(-8, -8, 8, 8);
			}
		} else {
			o.s(rubble ? 2 : 1);
			frame(o, id, 0, null, hitHalf);
			if (rubble) {
				frame(o, id, 1, null, hitHalf);
			}
		}
		// sequences
		o.s(seqs);
		for (int s = 0; s < seqs; s++) {
			boolean dead = false;
			for (int r : rubbleSeqs) {
				dead |= r == s;
			}
			if (turret) {
				int col = s % 5;
				// The frame is the heading (s / 5), and the duration comes from the action column.
				// next returns to column 0 of the same heading, so an action plays once and the
				// plane flies on. For example s = 33 gives frame 6, duration 10 and next 30.
				seq(o, s / 5, new int[]{4, 4, 10, 12, 20}[col], 0, 0, s / 5 * 5);
			} else if (id == 4) {
				// Three sequences per heading share frame s / 3, and each loops on itself.
				seq(o, s / 3, 4, 0, 0, s);
			} else if (id == 13) {
				// The loading icon is one sequence cycling through all 4 frames, 3 ticks each.
				o.b(4).s(0, 3, 1, 3, 2, 3, 3, 3).b(0, 0, 0, 0, 0, 0, 0);
			} else if (id == 2) {
				// Sequence 0 moves the bomb up 3 px per step, and sequence 1 moves it left.
				seq(o, 0, 15, s == 1 ? -3 : 0, s == 0 ? -3 : 0, s);
			} else if (id == 3) {
				int[][] vel = {{0, -1}, {-1, 0}, {1, 0}, {0, 1}};
				// s / 2 picks the direction: sequences 0 and 1 go up, 2 and 3 left, 4 and 5 right,
				// 6 and 7 down. The odd sequence of each pair is the still rubble.
				seq(o, dead ? 1 : 0, 8, dead ? 0 : vel[s / 2][0], dead ? 0 : vel[s / 2][1], s);
			} else if (id == 5) {
				seq(o, 0, 20, 0, 0, 1);
			} else if (id == 6) {
				// Sequences 1 and 2 of the launcher lead into each other, and the others repeat.
				seq(o, dead ? 1 : 0, 10, 0, 0, s == 1 ? 2 : s == 2 ? 1 : s);
			} else {
				seq(o, dead ? 1 : 0, 8, 0, 0, s);
			}
		}
		return o.get();
	}

	// the images an animation draws: its own, then the heading marker or the rubble
	static int[] refs(int id) {
		switch (id) {
			case 1: case 4: case 9: case 10: case 11: case 13: return new int[]{id, NOSE};
			case 3: case 6: case 7: case 8: case 12: case 14: case 17: case 18: return new int[]{id, RUBBLE};
			default: return new int[]{id};
		}
	}

	static int sin(int r, int deg) {
		// Rounded to the nearest pixel. In screen coordinates a positive sine points down.
		return (int) Math.round(r * Math.sin(Math.toRadians(deg)));
	}

	static int cos(int r, int deg) {
		return (int) Math.round(r * Math.cos(Math.toRadians(deg)));
	}

	static byte[][] animBlocks() {
		byte[][] anims = new byte[23][];
		// Block 0 is 92 zero bytes, which the comment gives as 23 zero sizes of 4 bytes each.
		// Blocks 1–22 are the animations of images 1–22.
		anims[0] = new byte[92]; // 23 zero sizes for GameView.initAnimations
		for (int id = 1; id < 23; id++) {
			anims[id] = animBlock(id);
		}
		return anims;
	}

	// ---- addi.bin: 13 levels, image mask 0 (load on demand), animations 1..22 ----

	static byte[] addiBin() {
		Out o = new Out().b(13, 1, 1);
		for (int level = 0; level < 13; level++) {
			// The second long, 0x7FFFFE, has bits 1 to 22 set, one per animation. The first short
			// is 1 only for level 6.
			o.l(0L).l(0x7FFFFEL).s(level == 6 ? 1 : 0, TILES, 0);
		}
		return o.get();
	}

	// ---- map.bin: 48 x 48 tiles of 20 px ----

	static byte[] mapBin(boolean bridge) {
		// Header: a zero byte, then 48 × 48 cells of 20 × 20 px, a 960 px square.
		Out o = new Out().b(0).s(48, 48, 20, 20);
		for (int row = 0; row < 48; row++) {
			for (int col = 0; col < 48; col++) {
				// The plain map has water in columns 32–47, x ≥ 640. The bridge map has a river in
				// columns 20–27, crossed by a deck on rows 23 and 24, which counts as land.
				boolean water = bridge ? col >= 20 && col < 28 : col >= 32;
				// Land on every eighth row or column gets the marker tile, drawing a grid.
				int tile = water ? 1 : row % 8 == 0 || col % 8 == 0 ? 2 : 0;
				if (bridge && water && (row == 23 || row == 24)) {
					tile = 3;
					water = false;
				}
				// Water cells carry 11 in the high 16 bits. A water cell becomes 0x000BFF01, and
				// plain ground 0x0000FF00.
				o.i((water ? 11 : 0) << 16 | 0xFF00 | tile);
			}
		}
		return o.get();
	}

	// ---- scn.bin: 13 scenes; slot 0 is always the player ----

	static Out scene;
	static int count;

	static void rec(int type, int state, int flags, int x, int y, int[] box, int[] data, int... imageIds) {
		// The size counts the bytes after the size field itself: a 16-byte header, 16 data bytes,
		// 2 per image id and a 2-byte zero terminator. The player with 2 image ids gives 38.
		int size = 16 + 16 + 2 * imageIds.length + 2;
		scene.s(size).b(type, state, flags, 16).s(x, y).s(box);
		for (int k = 0; k < 16; k++) {
			// data is padded with zeros or cut to exactly 16 bytes, matching the 16 written in the
			// header.
			scene.b(k < data.length ? data[k] : 0);
		}
		scene.s(imageIds).s(0);
		count++;
	}

	/**
	 * Bounds covering the whole map, whose pixels run from 0 to 959.
	 */
	static final int[] MAP = {0, 0, 959, 959};

	// data[]: side, mode, 0, hp (2), gun damage (2), missile damage (2), missiles, bombs
	static int[] data(int side, int mode, int hp, int gun, int missile, int ammo, int bombs) {
		// Values above 255 are split into a high and a low byte: 700 hit points become 2 and 188.
		return new int[]{side, mode, 0, hp >> 8, hp & 255, gun >> 8, gun & 255, missile >> 8, missile & 255, ammo, bombs};
	}

	static void player() {
		// The player starts at (480, 880) with 700 hit points, gun 10, missile 50, 4 missiles and
		// 5 bombs. The hit and reload figures in PlayTest depend on these values.
		rec(1, 0, 0x18, 480, 880, MAP, data(0, 0, 700, 10, 50, 4, 5), refs(1));
	}

	static void plane(int type, int dir, int x, int y, int mode) {
		// The state is the heading times 5, picking column 0 of that heading. Planes are kept
		// within 60–900 on both axes and have 30 hit points and 2 missiles.
		rec(type, dir * 5, 0, x, y, new int[]{60, 60, 900, 900}, data(1, mode, 30, 10, 40, 2, 0), refs(type));
	}

	static void target(int type, int state, int flags, int side, int hp, int x, int y) {
		rec(type, state, flags, x, y, MAP, data(side, 0, hp, 10, 30, 0, 0), refs(type));
	}

	static byte[] finish(Out body) {
		byte[] b = body.get();
		// The record count is only known once the records are written, so it is prefixed to the
		// finished body.
		return new Out().s(count).bytes(b).get();
	}

	static void begin() {
		scene = new Out();
		// The count must be reset along with the buffer, and every scene begins with the player in
		// slot 0.
		count = 0;
		player();
	}

	static void planeTemplates(int n) {
		for (int k = 0; k < n; k++) {
			// Types cycle 9, 10, 11, all heading down in mode 2, spaced 90 px apart from x 100.
			// With k = 8, x is 820.
			plane(9 + k % 3, 6, 100 + 90 * k, 100, 2);
		}
	}

	static byte[][] scenes() {
		// Array indices are scene numbers, not mission numbers; the comments give the mission each
		// scene serves.
		byte[][] s = new byte[13][];
		int[][] grid = {{120, 120}, {320, 120}, {520, 120}, {120, 320}, {320, 320}, {520, 320},
				{120, 520}, {320, 520}, {520, 520}, {220, 700}, {420, 700}};
		int[][] depots = {{100, 200}, {260, 200}, {420, 200}, {580, 200}, {180, 400}, {340, 400}, {500, 400}};
		int[][] sea = {{700, 150}, {860, 250}, {700, 350}, {860, 450}, {700, 550}, {860, 650}, {780, 750}};
		// mission 1: tanks drive up (slots 1-4), planes (slots 5-13)
		begin();
		for (int k = 0; k < 4; k++) target(3, 0, 0, 1, 1, 420 + 40 * k, 600);
		planeTemplates(9);
		s[0] = finish(scene);
		// mission 3: tanks flee left (slots 1-4), planes (slots 5-8)
		begin();
		for (int k = 0; k < 4; k++) target(3, 2, 0, 1, 1, 440, 360 + 40 * k);
		planeTemplates(4);
		s[1] = finish(scene);
		// mission 8: eleven targets of kinds 7 and 17
		begin();
		for (int k = 0; k < 11; k++) target(k % 2 == 0 ? 7 : 17, 0, 0x10, 1, 1, grid[k][0], grid[k][1]);
		s[2] = finish(scene);
		// mission 9: two targets, and our tank that must not reach the top
		begin();
		target(18, 0, 0x10, 1, 1, 300, 300);
		target(17, 0, 0x10, 1, 1, 600, 300);
		target(3, 0, 0x10, 0, 1, 480, 940);
		s[3] = finish(scene);
		// mission 2: the missile base (slot 1), planes (slots 2-3)
		begin();
		target(6, 0, 0x10, 1, 1, 480, 300);
		plane(9, 6, 200, 100, 2);
		plane(10, 6, 760, 100, 2);
		s[4] = finish(scene);
		// missions 5 and 10: seven fuel depots
		begin();
		for (int k = 0; k < 7; k++) target(12, k % 2, 0x10, 1, 1, depots[k][0], depots[k][1]);
		s[5] = finish(scene);
		// Both indices hold the same array, so the two missions load identical bytes.
		s[10] = s[5];
		// mission 6: the bridge (slot 1) and a dormant tank (slot 2) that cinema 15 sends over it
		begin();
		target(15, 0, 0x10, 1, 2, 480, 480);
		target(3, 4, 0, 1, 1, 40, 480);
		s[6] = finish(scene);
		// missions 7 and 11: seven ships
		begin();
		for (int k = 0; k < 7; k++) target(8, k, 0x10, 1, 2, sea[k][0], sea[k][1]);
		s[7] = finish(scene);
		s[8] = s[7];
		// mission 4: eleven missile launchers
		begin();
		// Written with rec directly so that each launcher's missile damage can be 8.
		for (int k = 0; k < 11; k++) rec(6, 0, 0x10, grid[k][0], grid[k][1], MAP, data(1, 0, 1, 10, 8, 0, 0), refs(6));
		s[9] = finish(scene);
		// intro scene: the player alone
		begin();
		s[11] = finish(scene);
		// mission 0: five dormant enemy planes
		begin();
		// Each row is x, y and heading, and these planes use mode 1.
		int[][] five = {{200, 200, 3}, {760, 200, 9}, {200, 600, 0}, {760, 600, 6}, {480, 150, 6}};
		for (int k = 0; k < 5; k++) plane(9 + k % 3, five[k][2], five[k][0], five[k][1], 1);
		s[12] = finish(scene);
		return s;
	}

	// ---- cinema.bin and ctext.bin, 25 blocks each ----

	static class Cinema {
		Out frames = new Out();
		int frameCount;
		Out texts = new Out();
		int textCount;

		/**
		 * Returns the line's index within this cinema's own text block, which the events store.
		 */
		int text(String line) {
			texts.utf(line);
			return textCount++;
		}

		// one frame: general events then sprite events, each already encoded
		Cinema frame(int id, Out general, int generalCount, Out sprites, int spriteCount) {
			// Frame content is the general event count, the events, the sprite event count and the
			// sprite events. The frame's length field covers the 2-byte id as well as the content.
			Out content = new Out().b(generalCount).bytes(general.get()).b(spriteCount);
			if (sprites != null) {
				content.bytes(sprites.get());
			}
			byte[] c = content.get();
			frames.s(2 + c.length, id).bytes(c);
			frameCount++;
			return this;
		}

		Cinema frame(int id, Out general, int generalCount) {
			return frame(id, general, generalCount, null, 0);
		}

		Cinema say(int id, int face, String line) {
			// General event 0 carries a face byte and the index of its line.
			return frame(id, new Out().b(0, face).s(text(line)), 1);
		}

		byte[] data() {
			// A zero byte, the frame count, then the frames in the order they were added. Frame
			// ids are stored in each frame, so they need not run in sequence.
			return new Out().b(0).s(frameCount).bytes(frames.get()).get();
		}

		byte[] textData() {
			// The line count, then each line as a length-prefixed modified UTF-8 string from
			// writeUTF.
			return new Out().s(textCount).bytes(texts.get()).get();
		}
	}

	static final int PLAY = 12, SCENE = 13, WON = 17, LOST = 18;

	static Out end(int event) {
		// PLAY carries one extra zero byte, and the other end events are a single byte.
		return event == PLAY ? new Out().b(PLAY, 0) : new Out().b(event);
	}

	static byte[][][] cinemas() {
		// All 25 slots are filled below: 12 briefings at ids 3–14, then 0, 1 and 15, then 16–20
		// and 2, 21–24. An empty slot would make data() fail on null.
		Cinema[] c = new Cinema[25];
		String[] briefings = {
			"\u6d88\u706d\u5168\u90e8\u654c\u673a\uff01",
			"\u5766\u514b\u8f66\u961f\u5373\u5c06\u51fa\u53d1\uff0c\u4fdd\u62a4\u597d\u4ed6\u4eec\uff01",
			"\u5bfc\u5f39\u57fa\u5730\u5f00\u542f\u65f6\u7acb\u5373\u6467\u6bc1\u5b83\uff01",
			"\u81f3\u5c11\u51fb\u6bc16\u8f86\u64a4\u9000\u7684\u5766\u514b\uff01",
			"\u51fb\u6bc1\u6240\u6709\u5bfc\u5f39\u57fa\u5730\uff01",
			"\u70b8\u6bc1\u5168\u90e8\u6cb9\u5e93\uff01",
			"\u5012\u8ba1\u65f6\u7ed3\u675f\u540e\u654c\u519b\u5f00\u59cb\u64a4\u9000\uff0c\u5c4a\u65f6\u70b8\u6bc1\u5927\u6865\uff01",
			"\u6467\u6bc1\u6240\u6709\u5bfc\u5f39\u8230\u8247\uff01",
			"\u6467\u6bc1\u7a7a\u519b\u57fa\u5730\u7684\u5168\u90e8\u76ee\u6807\uff01",
			"\u5728\u6211\u65b9\u5766\u514b\u5230\u8fbe\u524d\u70b8\u6bc1\u4e24\u4e2a\u7206\u70b8\u70b9\uff01",
			"\u6467\u6bc1\u76ee\u6807\u533a\u5185\u7684\u5bfc\u5f39\u57fa\u5730\uff01",
			"\u51fb\u6c89\u5168\u90e8\u62a4\u536b\u8230\uff01"};
		// Briefing m is stored at cinema id briefingCinema[m]: the first goes to 13, the second to
		// 4.
		int[] briefingCinema = {13, 4, 5, 6, 7, 8, 9, 10, 3, 11, 12, 14};
		for (int m = 0; m < 12; m++) {
			Cinema b = new Cinema();
			// Every briefing shows its goal with face 1 and then resumes play.
			b.say(0, 1, briefings[m]).frame(1, end(PLAY), 1);
			c[briefingCinema[m]] = b;
		}
		// 0: the new game's intro in scene 11, leading on into mission 0's scene 12
		Cinema intro = new Cinema();
		int welcome = intro.text("\u98de\u884c\u5458\uff0c\u6b22\u8fce\u6765\u5230\u8bfa\u4e9a\u53f7\u822a\u6bcd\u3002");
		// Frame 0 holds three general events, one of them adding sprite 10000 with image 9 at
		// (440, 900), plus a sprite event on that sprite. PlayTest finds this wingman by its type
		// and checks that it moves upward.
		intro.frame(0, new Out().b(2, 0, 0, 0, 0).b(1).s(10000).b(9, 0).s(440, 900).b(0, 0).s(welcome), 3,
				new Out().s(10000).b(8, -4, 0), 1);
		intro.say(1, 1, "\u7ea2\u7bad\u4e2d\u961f\u5168\u4f53\u51fa\u51fb\uff0c\u76ee\u6807\uff1a\u7981\u98de\u533a\uff01");
		intro.frame(2, new Out().b(9).s(480, 500).b(0).s(8).b(5, 3).b(6).i(300), 3);
		intro.say(30, 0, "\u51fa\u53d1\uff01");
		intro.frame(31, new Out().b(4, 8, 0, 0, 0, 0).b(10, 2), 2);
		// Switches to scene 12, mission 0's five planes, which carries play on from the intro.
		intro.frame(32, new Out().b(SCENE).s(12), 1);
		c[0] = intro;
		// 1: mission 11's seven ships are down, the command ship appears
		Cinema boss = new Cinema();
		int appears = boss.text("\u654c\u65b9\u6307\u6325\u8230\u51fa\u73b0\u4e86\uff0c\u5728\u5b83\u9003\u8d70\u524d\u5c06\u5b83\u51fb\u6c89\uff01");
		// Adds sprite 10000 with image 14 at (800, 200) alongside the line.
		boss.frame(0, new Out().b(1).s(10000).b(14, 0).s(800, 200).b(0, 1).s(appears), 2);
		boss.frame(1, end(PLAY), 1);
		c[1] = boss;
		// 15: mission 6's timer is out: the tank (slot 2) drives for the bridge (slot 1), now a target
		Cinema bridge = new Cinema();
		int retreat = bridge.text("\u654c\u65b9\u5766\u514b\u5f00\u59cb\u64a4\u9000\uff0c\u7acb\u5373\u70b8\u6bc1\u5927\u6865\uff01");
		// The two sprite events address slots 2 and 1 of scene 6.
		bridge.frame(0, new Out().b(0, 1).s(retreat), 1, new Out().s(2).b(1, 4).s(1).b(13), 2);
		bridge.frame(1, end(PLAY), 1);
		c[15] = bridge;
		for (int id : new int[]{16, 17, 18, 19, 20}) {
			c[id] = new Cinema().frame(0, end(WON), 1);
		}
		for (int id : new int[]{2, 21, 22, 23, 24}) {
			c[id] = new Cinema().frame(0, end(LOST), 1);
		}
		byte[][][] result = new byte[2][25][];
		// Each cinema yields its frame block and its text block at the same index.
		for (int id = 0; id < 25; id++) {
			result[0][id] = c[id].data();
			result[1][id] = c[id].textData();
		}
		return result;
	}

	// ---- plain one-colour PNGs for the screens ----

	static void pngs() throws IOException {
		// The six logo frames step their colour by 0x101000 each.
		for (int k = 0; k < 6; k++) png("logo" + k + ".png", 40, 40, opaque(0x3070C0 + k * 0x101000));
		png("lbg.png", 176, 200, opaque(0x102040));
		png("gameLogo.png", 160, 80, opaque(0x2060B0));
		png("logo51.png", 40, 30, opaque(0xC0C040));
		png("logo52.png", 40, 30, opaque(0xC08040));
		png("logo.png", 160, 138, opaque(0x1C4C7C));
		png("menu_bg1.png", 240, 320, opaque(0x0C2C4C));
		png("exit.png", 200, 100, opaque(0x183858));
		png("menu_01.png", 24, 94, opaque(0x2FA3D2));
		png("menu_02.png", 40, 18, opaque(0x20A040));
		png("menu_03.png", 40, 18, opaque(0xA02020));
		png("menu_04.png", 100, 24, opaque(0x123456));
		png("menu_05.png", 70, 40, opaque(0x0E3050));
		png("menu_06.png", 100, 16, opaque(0x1C6E99));
		png("menu_11.png", 60, 16, opaque(0x123456));
		png("menu_12.png", 148, 20, opaque(0x1C6E99));
		png("menu_13.png", 148, 6, opaque(0x0E3050));
		png("menu_14.png", 120, 20, opaque(0x2FA3D2));
		png("menu_14a.png", 120, 20, opaque(0x13F6ED));
		png("menu_15.png", 40, 95, opaque(0x2FA3D2));
		png("menu_16.png", 100, 20, opaque(0x13F6ED));
		png("menu_17.png", 16, 11, opaque(0x30E030));
		png("menu_43.png", 20, 20, opaque(0x40FFFD));
		png("menu_44.png", 16, 16, opaque(0x16FFFF));
		png("number_01.png", 100, 12, opaque(0xFFFFFF));
		png("number_02.png", 100, 12, opaque(0xFFE040));
		for (int k = 0; k < 3; k++) png("level" + k + ".png", 12, 12, opaque(new int[]{0x404040, 0x30C030, 0xFFD020}[k]));
		for (int k = 0; k < 11; k++) {
			// HSBtoRGB already sets the alpha byte to 0xFF, so these colours need no opaque().
			int hue = Color.HSBtoRGB(k / 11f, 0.6f, 0.6f);
			png("menu_item" + k + ".png", 80, 16, hue);
			png("menu_show" + k + ".png", 80, 16, Color.HSBtoRGB(k / 11f, 0.4f, 1f));
		}
		for (int k = 1; k <= 8; k++) png("ui_ingame_0" + k + ".png", k == 2 ? 60 : 20, k == 2 ? 56 : 12, opaque(0x1C3C5C + k * 0x080808));
		// Runs after the loop, so this 10 × 10 file replaces the 20 × 12 ui_ingame_01.png the loop
		// wrote.
		png("ui_ingame_01.png", 10, 10, opaque(0x202020));
		png("ui_ingame_hp.png", 8, 40, opaque(0xE03030));
		png("ui_ingame_pw.png", 8, 40, opaque(0x30A0E0));
		png("shooting.png", 32, 4, opaque(0xFFFF80));
		png("pit.png", 16, 8, opaque(0x2A1A0A));
		for (int k = 0; k < 4; k++) png("arrow_" + k + ".png", 10, 10, opaque(0xFF3030));
		for (int k = 0; k < 8; k++) png("shadow" + k + ".png", 16, 16, 0x60000000);
		for (int k = 1; k <= 4; k++) png("cloud_0" + k + ".png", 40 + 8 * k, 24, 0x90FFFFFF);
		png("headimage_01.png", 40, 48, opaque(0x3C8CFF));
		png("headimage_02.png", 40, 48, opaque(0xC0A060));
		for (int k = 1; k <= 5; k++) png("bombhitsea_" + k + ".png", 8, 8, opaque(0xB0D8FF));
		for (int k = 1; k <= 8; k++) png("bomoblowup_" + k + ".png", 16, 16, opaque(0xFF6020));
		for (int k = 1; k <= 8; k++) png("airfire_" + k + ".png", 6, 6, opaque(0xFFC040));
		for (int k = 1; k <= 6; k++) png("airblowup_" + k + ".png", 14, 14, opaque(0xFFA030));
		for (int k = 1; k <= 4; k++) png("groundsmoke_" + k + ".png", 10, 10, 0xA0505050);
	}

	// ---- MIDI: format 0, one track, a few notes ----

	static void music() throws IOException {
		String[] names = {"menu", "game", "win", "leveup", "logo"};
		int[][] notes = {{60, 64, 67, 72}, {57, 60, 64, 60}, {67, 72, 76, 79}, {60, 67, 72, 76}, {72, 67, 64, 60}};
		for (int k = 0; k < names.length; k++) {
			Out track = new Out();
			for (int n : notes[k]) {
				// Each note is a note-on at delta 0 with velocity 96, then a note-off 96 ticks
				// later, one quarter note at the header's division.
				track.b(0, 0x90, n, 96, 96, 0x80, n, 0);
			}
			track.b(0, 0xFF, 0x2F, 0);
			byte[] t = track.get();
			// The header has length 6, format 0, one track and 96 ticks per quarter note. The
			// track ends with the end-of-track meta event FF 2F 00.
			write(names[k] + ".mid", new Out().b('M', 'T', 'h', 'd').i(6).s(0, 1, 96)
					.b('M', 'T', 'r', 'k').i(t.length).bytes(t).get());
		}
	}
}
