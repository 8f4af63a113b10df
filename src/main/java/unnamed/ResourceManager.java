/*
 * Holds the game's shared assets behind a lazily created singleton. The constructor loads the unit
 * stat tables, and loadMap reads one level's tiles, script, start commands and texts. Static
 * arrays keep the resource strip and splash images until they are released. Strip images come from
 * one packed file read by loadImages, while splash images load one by one by name. Unit lookups
 * subtract 16 from the id, and text ids from 1000 up select fixed mission messages instead of
 * level texts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class ResourceManager {
	/**
	 * Static fields initialize in order, so unitHeight and unitSize are 30 and unitRadius is 15.
	 */
	public static int unitWidth = 30, unitHeight = unitWidth, unitSize = unitWidth,
			unitRadius = unitWidth / 2;
	public static String[] missionTitles = { "Введение", "Обучение", "Минное поле", "Диверсия",
			"Секретный форпост", "Гражданская оборона", "Найти и уничтожить", "Три силы", "Стратегия",
			"Тактика"

	};
	private static String[] missionMessages = { "Миссия провалена!",
			"Нет свободного места рядом со зданием.", "У вас недостаточно ресурса для покупки",
			"ПОБЕДА! Войско красного игрока победило, синий игрок проиграл",
			"ПОБЕДА! Войско синего игрока победило, красный игрок проиграл.",
			"ПОБЕДА! Миссия на Марсе закончена." };

	private String[] unitNames = { "Пехота", "Спецназ", "Марсоход", "Танк", "Катюша", "Ховер",
			"Гефест", "Ифрит", "Крикун", "Кербер", "К-воин", "К-танк", "Мина", "Стена", "Дот",
			"Шахта", "Гидроферма", "База", "Ангар", "Бараки", "К-база" };
	private String[] terrainNames = { "Песок", "Песок", "Песок", "Гора", "Гора", "Асфальт",
			"Асфальт", "Асфальт" };

	////////////////////////////////////////////////////////////////////////////////////////////////
	//*****************************Statics***************************************************//
	////////////////////////////////////////////////////////////////////////////////////////////////

	private static ResourceManager instance = null;

	/**
	 * The first call also reads the unit tables through the constructor.
	 */
	public static final ResourceManager getInstance() {
		if (instance == null) {
			instance = new ResourceManager();
		}
		return instance;
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	//*****************************Images***************************************************//
	////////////////////////////////////////////////////////////////////////////////////////////////

	public static Image[] resImages = null;

	public final Image getResImage(int resource, int frame) {
		switch (resource) {
			// Ids 80 and 81 share images with ids 3 and 4.
			case 80:
				resource = 3;
				break;
			case 81:
				resource = 4;
				break;
		}
		// Frames of one animation sit in consecutive slots: id 50, frame 2 reads slot 52.
		return ResourceManager.resImages[resource + frame];
	}

	public final int getLoopLength(final int resource) {
		switch (resource) {
			case 50:
				// Id 50 loops through three frames; every other id has one.
				return 3;
		}
		return 1;
	}
	private static String[] splashPaths = { "portal.example", "drunker.png" };
	////////////////////////////////////////////////////////////////////////////////////////////////
	//*****************************Map***************************************************//
	////////////////////////////////////////////////////////////////////////////////////////////////

	private byte[] tileData;
	private int mapRows, mapCols;
	private int[] script;
	private int[] startCommands;
	private String[] texts;
	public static byte[] flags = { 0x1B, 1, 0, 0, 1, 0, 0, 0, 0, 1, 1

	};
	private int[][] unitCosts;
	private int[][] unitAttributes;

	/**
	 * Level file layout: int cols, int rows, rows x cols tile bytes, int pair count then
	 * twice that many ints, int count then that many ints, int count then UTF strings. Any failure
	 * is swallowed and leaves the fields read so far already replaced.
	 */
	public final void loadMap(final int level) {
		try {
			final InputStream is = this.getClass()
					.getResourceAsStream(ResourceManager.getResourcePrefix() + "l" + level);
			final DataInputStream inputStream = new DataInputStream(is);
			this.mapCols = inputStream.readInt();
			this.mapRows = inputStream.readInt();
			// The tile block holds rows × cols bytes; a map of 20 columns and 15 rows reads 300
			// bytes.
			this.tileData = new byte[this.mapRows * this.mapCols];
			this.readBytes(inputStream, this.tileData, this.mapRows * this.mapCols);
			// the stored count is in pairs of ints
			final int scriptLength = inputStream.readInt() * 2;
			this.script = new int[scriptLength];
			this.readInts(inputStream, this.script, scriptLength);
			final int commandCount = inputStream.readInt();
			this.startCommands = new int[commandCount];
			this.readInts(inputStream, this.startCommands, commandCount);
			final int textCount = inputStream.readInt();
			// With no texts the previous level's texts stay in place.
			if (textCount > 0) {
				this.texts = new String[textCount];
				this.readStrings(inputStream, this.texts, textCount);
			}
			inputStream.close();
			is.close();
		} catch (final Exception ex) {
		}
	}

	private void loadUnitTables() {
		try {
			final InputStream is = this.getClass()
					.getResourceAsStream(ResourceManager.getResourcePrefix() + "units");
			final DataInputStream inputStream = new DataInputStream(is);
			final int unitCount = inputStream.readInt();
			this.unitCosts = new int[unitCount][];
			this.unitAttributes = new int[unitCount][];
			for (int i = 0; i < unitCount; i++) {
				// The file stores all units' 16 attribute ints first and then all units' 10 cost
				// ints, so the two loops must keep this order.
				this.unitAttributes[i] = new int[16];
				this.readInts(inputStream, this.unitAttributes[i], 16);
			}

			for (int i = 0; i < unitCount; i++) {
				this.unitCosts[i] = new int[10];
				this.readInts(inputStream, this.unitCosts[i], 10);
			}

			inputStream.close();

		} catch (final Exception ex) {
		}

	}

	/**
	 * Reads until length bytes are stored or until the first exception, which ends the loop
	 * quietly and leaves the rest of the array as it was.
	 */
	private void readBytes(DataInputStream inputStream, byte[] mapData, final int length) {
		int offset = 0;
		try {
			int counter = length;
			while (counter > 0) {
				mapData[offset] = inputStream.readByte();
				offset++;
				counter--;
			}
		} catch (final Exception ex) {
		}
	}

	/**
	 * Follows the same stop-at-first-error rule as readBytes, for ints read with readInt.
	 */
	private void readInts(DataInputStream inputStream, int[] array, final int length) {
		int offset = 0;
		try {
			int counter = length;
			while (counter > 0) {
				array[offset] = inputStream.readInt();
				offset++;
				counter--;
			}
		} catch (final Exception ex) {
		}
	}

	/**
	 * Strings are read with readUTF, so each is a two-byte length followed by modified UTF-8
	 * bytes.
	 */
	private void readStrings(DataInputStream inputStream, String[] array, final int length) {
		int offset = 0;
		try {
			int counter = length;
			while (counter > 0) {
				array[offset] = inputStream.readUTF();
				offset++;
				counter--;
			}
		} catch (final Exception ex) {
		}
	}

	public final byte[] getTileData(final int layer) {
		return this.tileData;
	}

	public final int[] getScript(final int layer) {
		return this.script;
	}

	public final int[] getStartCommands(final int layer) {
		return this.startCommands;
	}

	public final int getMapCols(final int layer) {
		return this.mapCols;
	}

	public final int getMapRows(final int layer) {
		return this.mapRows;
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	//*****************************Localization***************************************************//
	////////////////////////////////////////////////////////////////////////////////////////////////

	public final String getText(final int textIndex) {
		// Ids below 1000 index the current level's texts, with -1 meaning its last text; 1003 maps
		// to mission message 3.
		if (textIndex < 1000) {
			if (textIndex == -1) {
				return this.texts[this.texts.length - 1];
			} else {
				return this.texts[textIndex];
			}
		} else {
			return ResourceManager.missionMessages[textIndex - 1000];
		}

	}

	public final String getUnitName(final int unitId) {
		if (unitId == 114) {
			return "-";
		}
		// Unit ids start at 16, so id 16 is the first name; 114 shows as "-".
		return this.unitNames[unitId - 16];
	}

	public final String getTerrainName(final int unitId) {
		// 99 shows as "-", and 80 and 81 use the name at index 3.
		if (unitId == 99) {
			return "-";
		}
		switch (unitId) {
			case 80:
			case 81:
				return this.terrainNames[3];
		}

		return this.terrainNames[unitId];
	}

	public final int[] getUnitAttributes(final int unitId) {
		// Uses the same 16-based offset as getUnitName, so id 18 reads row 2.
		return this.unitAttributes[unitId - 16];
	}

	public final int[] getUnitCosts(final int unitId) {
		return this.unitCosts[unitId - 16];
	}

	public static final String getResourcePrefix() {
		return "/img176x208/";
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	//**********************************List loading from streams***********************************//
	////////////////////////////////////////////////////////////////////////////////////////////////

	private Image readImage(final DataInputStream is, final int bytesLength) {
		final byte[] sourceBytes = new byte[bytesLength];

		try {
			// A short read is swallowed, leaving zeros at the end of the buffer for createImage to
			// decode.
			is.readFully(sourceBytes);
		} catch (final Exception ex) {
		}

		return Image.createImage(sourceBytes, 0, bytesLength);
	}

	private Image[] loadImages(final String path) {
		final InputStream inp = this.getClass().getResourceAsStream(path);
		final DataInputStream is = new DataInputStream(inp);
		Image[] images = null;
		try {
			// The file holds an image count, then each image's byte length, then the image bytes
			// back to back in that order.
			final int length = is.readInt();
			final int[] imageLenths = new int[length];
			for (int i = 0; i < length; i++) {
				imageLenths[i] = is.readInt();
			}
			images = new Image[length];

			for (int i = 0; i < images.length; i++) {
				images[i] = this.readImage(is, imageLenths[i]);
			}
			is.close();
			// On an exception the array is returned partly filled, or null if the failure came
			// before it was allocated.
			return images;
		} catch (final Exception ex) {
		}
		return images;
	}

	private Image[] loadImagesFromNames(final String[] paths) {
		final Image[] images = new Image[paths.length];

		// A path that fails to load leaves a null slot, so indexes still match splashPaths.
		for (int i = 0; i < paths.length; i++) {
			try {
				images[i] = Image
						.createImage(ResourceManager.getResourcePrefix() + paths[i]);
			} catch (final Exception ex) {
			}

		}
		return images;
	}

	public final void releaseResImages() {
		if (ResourceManager.resImages != null) {
			// Entries are cleared and the field nulled so the next loadResImages call reads the
			// file again.
			this.clearImages(ResourceManager.resImages);
		}
		ResourceManager.resImages = null;
	}

	public final void loadResImages() {
		// Loads only once; later calls keep the cached array until releaseResImages.
		if (ResourceManager.resImages == null) {
			ResourceManager.resImages = this
					.loadImages(ResourceManager.getResourcePrefix() + "res");
		}
	}

	private ResourceManager() {
		this.loadUnitTables();
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	//**********************************Splash*******************************************************//
	////////////////////////////////////////////////////////////////////////////////////////////////
	private static Image[] splashImages = null;

	public final void loadSplash() {
		if (ResourceManager.splashImages == null) {
			ResourceManager.splashImages = this.loadImagesFromNames(ResourceManager.splashPaths);
		}
	}

	private void clearImages(final Image[] images) {
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
	}

	public final Image getSplashImage(final int index) {
		// Out-of-range indexes give null rather than throwing.
		if (index < 0) {
			return null;
		} else if (ResourceManager.splashImages.length <= index) {
			return null;
		}
		return ResourceManager.splashImages[index];
	}

	public final void releaseSplash() {
		if (ResourceManager.splashImages != null) {
			this.clearImages(ResourceManager.splashImages);
		}
		ResourceManager.splashImages = null;
	}
	/////////////////////////////////////////////////////////////////////////////////////////////
	////**********************************Music***********************************************************//////
	/////////////////////////////////////////////////////////////////////////////////////////////

	private static Player music = null;

	public final void stopMusic() {
		try {
			if (ResourceManager.music != null) {
				// The player is stopped, deallocated and closed in that order, then dropped so a
				// later playMusic makes a new one.
				ResourceManager.music.stop();
				ResourceManager.music.deallocate();
				ResourceManager.music.close();
				ResourceManager.music = null;
			}
		} catch (final Exception ex) {
		}
	}

	public final void playMusic() {
		try {
			final InputStream is = this.getClass().getResourceAsStream("/musicMID/music.mid");
			ResourceManager.music = Manager.createPlayer(is, "audio/midi");
			// Plays the track 1000 times.
			ResourceManager.music.setLoopCount(1000);
			ResourceManager.music.start();
		} catch (final Exception ex) {
		}
	}
}
