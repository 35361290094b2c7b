/*
 * Runs an illustrated branching story. loadGame reads the label and scene tables and the music,
 * and case 2 of onEvent starts at the saved or first scene. startScene pauses input, parses the
 * scene file into animation blocks and option text, and signals the view; command -1 from the view
 * then runs applyScene, which loads sprites, lays out the option bar and unpauses. update turns
 * the pending key into scrolling, option moves or a jump to the next scene, then advances the
 * animation, while paint draws the stage, the text and the option bar. Stage, navigator and
 * currentScene are static and shared with Scene, and the current scene name is stored in the
 * "SAVED" record.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fenvilix.FenviLix;

public final class StoryCanvas extends Widget implements Renderable {

	/**
	 * The parse helpers also use these: parseBlocks reads the stage size and parseOptions wraps
	 * text with the navigator, so initialize must run before any scene is read.
	 */
	public static ScrollableText navigator;
	public static Stage stage;

	/**
	 * Sprites for the current scene keyed by item name, so items that share a name share one
	 * sprite; it is dropped when the scene changes.
	 */
	public Hashtable sceneCache;
	/**
	 * Maps lowercase scene names to resource file names; the key "first" names the starting scene.
	 */
	public Hashtable sceneTable;
	public Sprite thumbSprite;
	public Sprite textAreaSprite;
	public String[] labels;
	// 1 once a story is running
	public static int state = 0;
	public byte[] midiData;
	public static Scene currentScene;
	/**
	 * Requests a full repaint of the background, emblem and option bar on the next paint.
	 */
	public static boolean redraw;
	public String[][] choices;
	public boolean paused;
	/**
	 * A value of -1 hides the option bar and disables the confirm and left/right handling.
	 */
	public int selectedIndex;
	public int charWidth = FontUtil.getFontAdvance(0);
	public int lineHeight = FontUtil.getFontHeight(0);
	public int textStartX;
	public int bottomMargin;
	/**
	 * Stage reads these view bounds in its field initializers, so they must be set before
	 * initialize creates the Stage.
	 */
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public int pad;
	public String[] options;
	/**
	 * The last key pressed; -999 means none.
	 */
	public int pendingCommand;

	public StoryCanvas() {
		super(0, 0, 176, 220);
	}


	public final void initialize() {
		navigator = new ScrollableText(this);
		stage = new Stage();
		sceneCache = new Hashtable();
		sceneTable = new Hashtable();
	}


	public final void onEvent(int command, int param2, Object source) {
		// Only events whose source is the view are handled.
		if (source != view) return;

		switch (command) {
			case -5:
				// Parameter 9 starts the music unless a story is running in a scene that is not
				// terminal; any other parameter pauses it.
				if (param2 == 9) {
					if (state != 0 && !currentScene.terminal) {
						break;
					}
					playMusic(10);
					break;
				}
				stopPlayback();
				break;

			case -1:
				if (param2 == -1) {
					loadGame();
					break;
				}
				applyScene();
				break;

			case 2:
				stopPlayback();
				byte[] saved = GfxUtil.loadRecord("SAVED");
				// Resumes from the scene name stored in "SAVED", or starts at the scene mapped to
				// "first".
				String target = (saved == null) ? (String) sceneTable.get("first") : new String(saved);
				enterScene(target);
				state = 1;
				pendingCommand = -999;
				view.setText(null, "");
				break;

			case 5:
				stopPlayback();
				((FenviLix) GameView.midlet).destroyApp(false);
				break;

			// Forces a full redraw and drops any pending key.
			case 4:
				dirty = true;
				redraw = true;
				pendingCommand = -999;
				view.setText(null, "");
				break;
		}
	}


	public final void resume() {
		// Sends the same event to the view that update sends for key -7, but only once a story is
		// running.
		if (state == 1) {
			view.onEvent(-3, 1, this);
		}

	}


	public final void onKey(int command) {
		if (paused) return;
		pendingCommand = command;
	}


	public final void onKeyRelease(int expected) {
		// -6 and -7 are left pending so update consumes them.
		if (expected == pendingCommand && pendingCommand != -6 && pendingCommand != -7) {
			pendingCommand = -999;
		}
	}


	public final void update(int delta) {
		try {
			if (state != 1 || paused) return;

			// Key -6 is simply dropped, while key -7 first notifies the view.
			if (pendingCommand == -6 || pendingCommand == -7) {
				if (pendingCommand == -7) view.onEvent(-3, 1, this);
				pendingCommand = -999;
				return;
			}

			dirty = true;

			if (pendingCommand == -5 || pendingCommand == Canvas.KEY_NUM5) {
				// Confirm does nothing until the option bar is shown; a scene with options follows
				// the chosen one, a terminal scene clears the saved progress and restarts at the
				// first scene, and any other scene follows its single target.
				if (selectedIndex >= 0) {
					String nextScene;
					if (currentScene.optionTargets != null) {
						nextScene = currentScene.optionTargets[selectedIndex];
					}
					else if (currentScene.terminal) {
						GfxUtil.saveRecord(new byte[0], "SAVED");
						stopPlayback();
						nextScene = (String) sceneTable.get("first");
					}
					else {
						nextScene = currentScene.target;
					}
					startScene(nextScene);
					pendingCommand = -999;
					return;
				}
			}

			if (pendingCommand == -1) {
				navigator.scroll(1);
			}
			else if (pendingCommand == -2) {
				navigator.scroll(2);
			}
			else if (pendingCommand == -3 && selectedIndex >= 0) {
				// Left and right move the highlight one step per press and stop at the ends
				// instead of wrapping.
				if (selectedIndex > 0) {
					selectedIndex--;
					redraw = true;
				}
				pendingCommand = -999;
			}
			else if (pendingCommand == -4 && selectedIndex >= 0) {
				if (selectedIndex < options.length - 1) {
					selectedIndex++;
					redraw = true;
				}
				pendingCommand = -999;
			}

			// The animation advances on every running update, including those that only scrolled.
			Scene.advance(delta);
		}
		catch (Throwable t) {
		}
	}


	public final void paint(Graphics g) {
		try {
			if (state != 1) return;

			if (paused) {
				g.setColor(0x880000);
				// While paused, only the strip below the text area is filled; for example, a
				// navigator at y 150 with height 50 fills rows 200 to 220.
				int h = 220 - navigator.y - navigator.height;
				g.fillRect(0, 220 - h, 176, h);
				return;
			}

			dirty = false;
			g.setClip(0, 0, 176, 220);

			// The full background overwrites the stage and the text, so both are marked dirty to
			// be painted again over it.
			if (redraw) {
				g.setColor(0x880000);
				g.fillRect(0, 0, 176, 220);
				FenviLix.emblem.draw(g, viewX, viewY);
				navigator.dirty = true;
				stage.dirty = true;
			}

			Scene.draw(g);

			// The option bar is drawn after the scene so it sits on top; the selected entry uses
			// icon variant 1 on a highlight sized to its text, and each entry advances x by its
			// text width, the icon width and a gap of 14.
			if (redraw) {
				int iconWidth = FenviLix.menuIcons[0].width;
				if (selectedIndex >= 0) {
					int x = textStartX;
					int y = 220 - bottomMargin;

					for (int i = 0; i < options.length; i++) {
						g.setClip(0, 0, 176, 220);
						int variant = 0;
						if (i == selectedIndex) {
							variant = 1;
							g.setColor(0xEE00000);
							g.fillRect(x + iconWidth, y, 3 + charWidth * options[i].length(), lineHeight);
						}
						FenviLix.menuIcons[variant].draw(g, x, y + 1);
						FontUtil.drawStringPlain(g, options[i], 0, x + iconWidth + 1, y + 1, 0);
						x += charWidth * options[i].length() + iconWidth + 14;
					}
				}
				redraw = false;
			}
		}
		catch (Throwable t) {
		}
	}


	private void enterScene(String target) {
		startScene(target);
	}


	private void loadGame() {
		// Progress is reported as 1, then 50 after the tables are read, and 100 after the images
		// and music.
		int progress = 1;
		view.setProgress(progress);

		labels = GfxUtil.loadLines("/labels.txt");
		GfxUtil.setButtonLabels(null, null);
		view.setMusicVolume(30);
		// Option-bar rows indexed by applyScene: letters for 2 or 3 options, labels[0] for a scene
		// with a single target, and labels[1] for a terminal scene.
		choices = new String[][]{
			{
				"A", "B"
			}, {
				"A", "B", "C"
			}, {
				labels[0]
			}, {
				labels[1]
			}
		};

		String[] lines = GfxUtil.loadLines("/scenesTable.txt");
		for (int i = 0; i < lines.length; i++) {
			// i advances twice per pass, so the lines alternate between a scene name and its file,
			// and both are lowercased to match lookups.
			sceneTable.put(lines[i++].toLowerCase(), lines[i].toLowerCase());
		}
		progress += 49;

		view.setProgress(progress);

		thumbSprite = new Sprite("/sb.png");
		thumbSprite.setAnchor(Graphics.HCENTER, Graphics.VCENTER);
		try {
			midiData = GfxUtil.readResource("/sound.mid");
		}
		catch (IOException ioe) {
		}
		progress += 50;
		view.setProgress(progress);

		int barY = 220 - lineHeight;
		// Width of a three-entry row: each entry is one character, an icon and 1 pixel, plus two
		// 14-pixel gaps; for example, charWidth 6 and icon 8 give 3 * 15 + 28 = 73, centered at x
		// = 51.
		int totalRowWidth = 3 * (1 + charWidth + FenviLix.menuIcons[0].width) + 28;
		int x = (176 - totalRowWidth) / 2;
		view.setBarLayout(x, barY, totalRowWidth, lineHeight - 2, 0xFFFFFF, 0, 0xEE00000);

		view.onEvent(-3, 0, null);
		playMusic(10);

		System.gc();
	}


	/**
	 * Scans every S node in the scene's file for the matching name and returns null if none
	 * matches or reading fails; a scene with no target and no options is marked terminal.
	 */
	private Scene readScene(String name) {
		Scene scene = null;

		try {
			String file = (String) sceneTable.get(name);
			InputStream stream = GfxUtil.openResource("/" + file);
			InputStreamReader reader = new InputStreamReader(stream, "ISO8859_1");
			FontUtil doc = new FontUtil(true);
			doc.parse(reader);
			reader.close();

			Enumeration children = doc.children();
			while (children.hasMoreElements()) {
				FontUtil node = (FontUtil) children.nextElement();
				if (node.tag.equals("S")) {
					String sceneName = node.attr("n").toLowerCase();
					if (sceneName.equals(name)) {
						scene = new Scene();
						scene.name = sceneName;
						scene.target = node.attr("t");
						if (scene.target != null) scene.target = scene.target.toLowerCase();
						parseBlocks(node, scene);
						parseOptions(node, scene);
						if (scene.target == null && scene.optionTargets == null) {
							scene.terminal = true;
						}
					}
				}
			}

			System.gc();
		}
		catch (Throwable t) {
		}

		return scene;
	}


	/**
	 * Counts the A children first to size the block array, then builds each block's items from its
	 * F children, with durations from t, positions from x and y, and the immediate flag from p;
	 * the block's repeat count comes from l.
	 */
	private static void parseBlocks(FontUtil scenePar, Scene scene) throws Throwable {
		int blockCount = 0;
		Enumeration children = scenePar.children();
		while (children.hasMoreElements()) {
			FontUtil node = (FontUtil) children.nextElement();
			if (node.tag.equals("A")) blockCount++;
		}

		scene.blocks = new Block[blockCount];
		int blockIndex = 0;
		children = scenePar.children();
		while (children.hasMoreElements()) {
			FontUtil node = (FontUtil) children.nextElement();
			if (node.tag.equals("A")) {
				scene.blocks[blockIndex] = new Block();
				// The item array is sized by the "F" children alone; other children are skipped.
				int itemCount = 0;
				Enumeration childEnum = node.children();
				while (childEnum.hasMoreElements()) {
					if (((FontUtil) childEnum.nextElement()).tag.equals("F")) itemCount++;
				}
				scene.blocks[blockIndex].items = new Hotspot[itemCount];

				int itemIndex = 0;
				childEnum = node.children();
				while (childEnum.hasMoreElements()) {
					FontUtil child = (FontUtil) childEnum.nextElement();
					if (child.tag.equals("F")) {
						String spriteName = child.attr("n");
						int t = child.intAttr("t");
						int x = child.intAttr("x");
						int y = child.intAttr("y");
						boolean immediate = child.boolAttr("p", "1", "0", false);

						if (spriteName.equals("0")) {
							// Sprite "0" is moved by the stage's 3-pixel inset, so it lands at the
							// view origin plus its x and y.
							x -= 3;
							y -= 3;
						}

						boolean originalResolution = stage.width == 150;
						if (originalResolution) {
							scene.blocks[blockIndex].items[itemIndex] = new Hotspot(spriteName, t, x, y, immediate);
						}
						else {
							System.out.println("AAAAAAAAAAAAAAAAAAAA " + stage.width);
							// Positions are authored for a 150 by 100 stage and scaled to the
							// actual size; for example, x 75 on a 170-pixel stage becomes 85.
							scene.blocks[blockIndex].items[itemIndex] = new Hotspot(spriteName, t, x * stage.width / 150, y * stage.height / 100, immediate);
						}
						itemIndex++;
					}
				}

				scene.blocks[blockIndex].repeat = node.intAttr("l");
				blockIndex++;
			}
		}
	}


	/**
	 * Builds the scene text as the T child followed by one paragraph per O child, labeled A), B)
	 * and so on, for example "intro\n\nA) go\n\nB) stay", then wraps it for the navigator.
	 */
	private static void parseOptions(FontUtil scenePar, Scene scene) throws Throwable {
		int optionCount = 0;
		Enumeration children = scenePar.children();
		while (children.hasMoreElements()) {
			FontUtil node = (FontUtil) children.nextElement();
			if (node.tag.equals("O")) optionCount++;
		}
		// A scene with no O children gets null here, which readScene then uses as part of the
		// terminal test.
		scene.optionTargets = (optionCount == 0) ? null : new String[optionCount];

		StringBuffer sb = new StringBuffer();
		sb.append(scenePar.findChild("T").text);

		int optionIndex = 0;
		children = scenePar.children();
		while (children.hasMoreElements()) {
			FontUtil node = (FontUtil) children.nextElement();
			if (node.tag.equals("O")) {
				scene.optionTargets[optionIndex] = node.attr("t");
				if (scene.optionTargets[optionIndex] != null) {
					scene.optionTargets[optionIndex] = scene.optionTargets[optionIndex].toLowerCase();
				}
				sb.append('\n').append('\n');
				sb.append((char) (65 + optionIndex++));
				sb.append(") ").append(node.text);
			}
		}

		scene.textLines = navigator.wrapText(sb.toString());
	}


	private void startScene(String target) {
		int progress = 1;
		// Input and animation stay paused until applyScene runs.
		paused = true;
		dirty = true;
		redraw = true;
		pendingCommand = -999;

		if (currentScene != null) {
			releaseScene(currentScene);
		}

		view.setProgress(progress);
		currentScene = readScene(target);
		if (currentScene.terminal) {
			playMusic(10);
		}

		progress += 9;
		view.setProgress(progress);
		// Progress has reached 10 at this point, and loadImages continues counting from there.
		view.onEvent(-4, 0, this);
	}


	private void applyScene() {
		loadImages(currentScene);

		// Two options use the A/B row, three use the A/B/C row, and a scene with no options uses
		// the label for a single target or for a terminal scene.
		int choiceIndex = -1;
		if (currentScene.optionTargets != null) {
			if (currentScene.optionTargets.length == 2) choiceIndex = 0;
			if (currentScene.optionTargets.length == 3) choiceIndex = 1;
		}
		else {
			choiceIndex = currentScene.terminal ? 3 : 2;
		}
		if (choiceIndex < 0) {
			// Other option counts get one letter each, as parseOptions labels them in the text.
			options = new String[currentScene.optionTargets.length];
			// Other option counts get one letter each, matching the letters in the scene text.
			for (int i = 0; i < options.length; i++) options[i] = String.valueOf((char) (65 + i));
		}
		else {
			options = choices[choiceIndex];
		}

		int totalWidth = 0;
		for (int i = 0; i < options.length; i++) {
			// Centers the bar; for example, two one-letter options with charWidth 6 and icon 8
			// give 15 + 15 + 14 = 44, so textStartX is 66.
			totalWidth += charWidth * options[i].length() + (FenviLix.menuIcons[0].width + 1);
			if (i < options.length - 1) totalWidth += 14;
		}
		textStartX = (176 - totalWidth) >> 1;

		// The option bar stays hidden until resetSelection sets the index to 0.
		selectedIndex = -1;
		navigator.setLines(currentScene.textLines);
		stage.start(currentScene.blocks);

		// Storing the scene name lets case 2 of onEvent resume from this scene.
		GfxUtil.saveRecord(currentScene.name.getBytes(), "SAVED");
		view.setProgress(100);
		paused = false;
	}


	private void releaseScene(Scene scene) {
		// Dropping the sprite references lets the old images be collected before the next scene
		// loads.
		for (int i = 0; i < scene.blocks.length; i++) {
			for (int j = 0; j < scene.blocks[i].items.length; j++) {
				scene.blocks[i].items[j].sprite = null;
			}
		}
		sceneCache = null;
		System.gc();
	}


	private void loadImages(Scene scene) {
		sceneCache = new Hashtable();
		int previousProgress = 10;

		int blockCount = scene.blocks.length;
		int totalItems = 0;
		for (int i = 0; i < blockCount; i++) {
			for (int j = 0; j < scene.blocks[i].items.length; j++) {
				totalItems++;
			}
		}

		for (int currentItem = 1, i = 0; i < blockCount; i++) {
			for (int j = 0, count = scene.blocks[i].items.length; j < count; j++) {
				// Progress climbs from 10 to 99 as items load, for example 10 + 5 * 89 / 10 = 54
				// at the fifth of ten items; with no items the loop never divides.
				view.setProgress(previousProgress + (currentItem * 89 / totalItems));
				Hotspot item = scene.blocks[i].items[j];
				String key = item.name;
				Sprite sprite = (Sprite) sceneCache.get(key);
				if (sprite == null) {
					sprite = loadImage(key);
					sceneCache.put(key, sprite);
				}
				item.sprite = sprite;
				currentItem++;
			}
		}
	}


	private static Sprite loadImage(String name) {
		Sprite result = null;

		// Images are scaled by the same 150 by 100 ratio as the positions, and image "0" is never
		// scaled; for example, a 30 by 20 image on a 170 by 120 stage becomes 34 by 24.
		boolean originalResolution = name.equals("0") || stage.width == 150;
		if (originalResolution) {
			String file = name + ".png";
			result = new Sprite("/" + file);
		}
		else {
			System.out.println("XXXXXXXXXXXXXXXXXXXXX " + stage.width);
			String file = name + ".png";
			Sprite original = new Sprite("/" + file);
			int[] rgb = original.pixels();
			int width = original.width * stage.width / 150;
			int height = original.height * stage.height / 100;
			rgb = FontUtil.scaleImage(rgb, original.width, original.height, width, height, false);
			Image image = Image.createRGBImage(rgb, width, height, true);
			result = new Sprite(image, 0, 0, width, height);
		}

		return result;
	}


	/**
	 * Shows the option bar with the first entry highlighted.
	 */
	public final void resetSelection() {
		selectedIndex = 0;
	}


	private void playMusic(int track) {
		// Music plays only when the view's menu value 0 is 9, and the MIDI data is reloaded on
		// every call.
		if (view.menuSet.getValue(0) == 9) {
			view.stopMusic();
			view.loadMusic(midiData, "audio/midi");
			view.playMusic(track);
		}
	}


	private static void stopPlayback() {
		view.pauseMusic();
	}
}
