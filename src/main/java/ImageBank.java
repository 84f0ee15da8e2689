/*
 * Holds every shared sprite and image in static fields so all screens use one copy. Load methods
 * fetch a resource id through GameEngine.loadSprite, mostly only when the field is still null.
 * Release methods null fields so memory can be reclaimed, and some call requestGc. The fonts array
 * has five slots: loadMain fills 0 and 3, and the other loaders fill 1, 2 and 4. After
 * resetImages, loadMain has to run before any loader that indexes fonts.
 */
import javax.microedition.lcdui.Image;

public final class ImageBank
{

	public static Image screenImage;
	public static BitmapFont currentFont;
	public static BitmapFont fonts[];
	public static BitmapFont mapBackground;
	public static BitmapFont pieceSprites;
	public static BitmapFont specialPieceIcons;
	public static BitmapFont menuIcons;
	public static BitmapFont bonusMarks;
	public static BitmapFont hitMarks;
	public static BitmapFont fontG;
	public static BitmapFont cursorSprite;
	public static BitmapFont helpPortrait;
	public static BitmapFont strikeSprite0;
	public static BitmapFont strikeSprite1;
	public static BitmapFont strikeSprite2;
	public static BitmapFont softKeyIcons;
	public static BitmapFont lockMarks;
	public static BitmapFont boardBackground;
	public static BitmapFont levelBackground;
	public static BitmapFont titleFont;
	public static BitmapFont trophySprite;
	public static BitmapFont gaugeSprite;
	public static BitmapFont progressBar;
	public static BitmapFont fontU;
	public static BitmapFont hintCharacter;
	public static BitmapFont hintFlash;
	public static BitmapFont mapSprites;
	public static BitmapFont gaugePickup;
	public static BitmapFont introBackground;
	public static BitmapFont backdrop;
	public static BitmapFont fallingObjectSprites;
	public static BitmapFont menuFrame;
	public static BitmapFont landingEffect;
	public static BitmapFont dashes;
	public static int backgroundVariant;
	public static final int softKeyTextIds[];
	public static Image logoImage;
	public static Image backgroundImage;

	public ImageBank()
	{
	}

	public static void releaseFont1()
	{
		fonts[1] = null;
		GameEngine.requestGc();
	}

	public static void loadFont1()
	{
		// Reloads every time with no null check, and needs fonts to exist already.
		fonts[1] = GameEngine.loadSprite(0xf0001, -1);
		fonts[1].charMap = TextRenderer.charTable;
	}

	public static void loadMain()
	{
		// Recreates the array after resetImages has nulled it.
		if (fonts == null)
			fonts = new BitmapFont[5];
		// Slots 0 and 3 are loaded together, and font 0 becomes the current font.
		if (fonts[0] == null)
		{
			fonts[0] = GameEngine.loadSprite(0xf0000, -1);
			fonts[0].charMap = TextRenderer.charTable;
			fonts[3] = GameEngine.loadSprite(0x100000, -1);
			fonts[3].charMap = TextRenderer.charTable;
			ImageBank.currentFont = fonts[0];
		}
		loadBackdrop();
	}

	public static void loadBackdrop()
	{
		if (backdrop == null)
			backdrop = GameEngine.loadSprite(0x160002, -1);
		if (fallingObjectSprites == null)
			fallingObjectSprites = GameEngine.loadSprite(0xe0005, -1);
	}

	public static void loadTitleFont()
	{
		if (titleFont == null)
		{
			// fonts[4] and titleFont point to the same object, so releaseTitleFont clears both.
			fonts[4] = GameEngine.loadSprite(0x10100001, 1);
			fonts[4].charMap = TextRenderer.charTable;
			titleFont = fonts[4];
		}
	}

	public static void releaseTitleFont()
	{
		fonts[4] = null;
		titleFont = null;
	}

	public static void loadFont2()
	{
		if (fonts[2] == null)
		{
			fonts[2] = GameEngine.loadSprite(0xf0002, -1);
			fonts[2].charMap = TextRenderer.charTable;
		}
	}

	public static void releaseFont2()
	{
		fonts[2] = null;
	}

	public static void loadMapBackground()
	{
		mapBackground = GameEngine.loadSprite(0x160000, -1);
	}

	public static void loadMenuSprites()
	{
		// The level and its pause menu draw the soft-key icons and menu sprites too.
		loadMenu();
		if (menuIcons == null)
			menuIcons = GameEngine.loadSprite(0xe0001, -1);
		if (bonusMarks == null)
			bonusMarks = GameEngine.loadSprite(0x90004, 4);
		if (hitMarks == null)
			hitMarks = GameEngine.loadSprite(0x90005, 1);
		if (strikeSprite0 == null)
			strikeSprite0 = GameEngine.loadSprite(0xe0002, -1);
		if (strikeSprite1 == null)
			strikeSprite1 = GameEngine.loadSprite(0xe0003, -1);
		if (strikeSprite2 == null)
			strikeSprite2 = GameEngine.loadSprite(0xe0004, -1);
		if (menuFrame == null)
			menuFrame = GameEngine.loadSprite(0xe0007, -1);
		if (dashes == null)
			dashes = GameEngine.loadSprite(0xe0000, -1);
	}

	public static void loadMapSprites()
	{
		mapSprites = GameEngine.loadSprite(0x160001, -1);
	}

	public static void loadMenu()
	{
		if (softKeyIcons == null)
			softKeyIcons = GameEngine.loadSprite(0x100e0008, -1);
		// Every menu draws its arrows and bands from menuIcons and its lock marks from lockMarks, so each
		// menu set-up loads them.
		if (menuIcons == null)
			menuIcons = GameEngine.loadSprite(0xe0001, -1);
		loadLockMarks();
		loadTitleFont();
	}

	/**
	 * Replaces any earlier hint character and records whether an intro dialog should show.
	 */
	public static void loadHintCharacter(int sprId, boolean showIntro)
	{
		GameEngine.introDialog = showIntro;
		hintCharacter = GameEngine.loadSprite(sprId, -1);
	}

	public static void releaseMap()
	{
		mapBackground = null;
		mapSprites = null;
	}

	/**
	 * Nulls every sprite field and the fonts array. It keeps screenImage, logoImage,
	 * backgroundImage and backgroundVariant, so reloading has to start with loadMain.
	 */
	public static void resetImages()
	{
		fonts = null;
		mapBackground = pieceSprites = specialPieceIcons = menuIcons = bonusMarks = hitMarks = fontG = cursorSprite = helpPortrait = strikeSprite0 = strikeSprite1 = strikeSprite2 = softKeyIcons = null;
		lockMarks = boardBackground = levelBackground = titleFont = trophySprite = gaugeSprite = progressBar = fontU = hintCharacter = hintFlash = mapSprites = gaugePickup = introBackground = null;
		backdrop = fallingObjectSprites = menuFrame = landingEffect = dashes = null;
	}

	/**
	 * loadMain goes first because it rebuilds the fonts array that the next loaders write into.
	 */
	public static void reloadImages()
	{
		loadMain();
		loadFont1();
		loadMenu();
		loadFont2();
		loadLogo();
	}

	public static void releaseIntroBackground()
	{
		introBackground = null;
	}

	/**
	 * Drops the level-time sprites and the engine's splash sprite. Fonts, backdrop, map, menu
	 * frame and logo are kept.
	 */
	public static void releaseAll()
	{
		menuIcons = null;
		fontG = null;
		strikeSprite0 = null;
		strikeSprite1 = null;
		strikeSprite2 = null;
		cursorSprite = null;
		hintCharacter = null;
		softKeyIcons = null;
		hintFlash = null;
		gaugePickup = null;
		bonusMarks = null;
		hitMarks = null;
		levelBackground = null;
		boardBackground = null;
		helpPortrait = null;
		GameEngine.splashSprite = null;
		hintCharacter = null;
		trophySprite = null;
		GameEngine.requestGc();
	}

	public static void loadLockMarks()
	{
		if (lockMarks == null)
			lockMarks = GameEngine.loadSprite(0xe0006, -1);
	}

	public static void loadIntroBackground()
	{
		if (introBackground == null)
			introBackground = GameEngine.loadSprite(0x160003, -1);
	}

	public static void loadPieceSprites()
	{
		if (pieceSprites == null)
			pieceSprites = GameEngine.loadSprite(0x90000, 63);
		// Page 1 is used in mode 4 and page 0 otherwise; the mask 1 << page matches the page
		// selected below. hintFlash is reloaded on every call.
		int fontStyle = GameEngine.gameMode != 4 ? 0 : 1;
		hintFlash = GameEngine.loadSprite(0x90003, 1 << fontStyle);
		hintFlash.setPage(fontStyle);
	}

	public static void loadSpecialPieceIcons()
	{
		if (specialPieceIcons == null)
			specialPieceIcons = GameEngine.loadSprite(0x90001, -1);
		if (landingEffect == null)
			landingEffect = GameEngine.loadSprite(0x90002, -1);
	}

	public static void loadCursor()
	{
		if (cursorSprite == null)
			cursorSprite = GameEngine.loadSprite(0x140000, -1);
	}

	public static void loadHudBars()
	{
		if (gaugeSprite == null)
			gaugeSprite = GameEngine.loadSprite(0x110000, -1);
		if (progressBar == null)
			progressBar = GameEngine.loadSprite(0x120000, -1);
	}

	public static void releaseHudBars()
	{
		gaugeSprite = null;
		progressBar = null;
		GameEngine.requestGc();
	}

	public static void loadLevelBackground(int sprId)
	{
		// The old background is dropped and collection requested before loading, so the old and
		// new images need not be held at the same time.
		levelBackground = null;
		GameEngine.requestGc();
		// The page mask 1 << backgroundVariant matches the page chosen just after.
		levelBackground = GameEngine.loadSprite(sprId, 1 << backgroundVariant);
		levelBackground.setPage(backgroundVariant);
	}

	public static void loadBoardBackground(int sprId)
	{
		boardBackground = null;
		GameEngine.requestGc();
		boardBackground = GameEngine.loadSprite(sprId, 1 << backgroundVariant);
		boardBackground.setPage(backgroundVariant);
		// The help portrait is loaded once, together with the first board background.
		if (helpPortrait == null)
			helpPortrait = GameEngine.loadSprite(0x70001, -1);
	}

	public static void loadTrophySprite(int trophyId, int pageMask)
	{
		// A negative id skips loading and keeps the current trophySprite.
		if (trophyId < 0)
			return;
		trophySprite = GameEngine.loadSprite(GameEngine.trophySpriteIds[trophyId], pageMask);
	}

	public static void loadU()
	{
		fontU = GameEngine.loadSprite(0x80001, -1);
	}

	public static void loadLogo()
	{
		if (logoImage == null)
			logoImage = GameEngine.loadImage(0x150000);
	}

	public static void releaseLogo()
	{
		logoImage = null;
	}

	public static void loadGaugePickup()
	{
		if (gaugePickup == null)
			gaugePickup = GameEngine.loadSprite(0x80000, -1);
	}

	/**
	 * Eight resource ids, looked up by type index.
	 */
	public static final int TYPES_TO_RESID[] =
	{
		0xa0001, 0xa0002, 0xa0003, 0xb0000, 0xb0001, 0xb0002, 0xb0003, 0xc0000
	};

	static 
	{
		fonts = new BitmapFont[5];
		softKeyTextIds = (new int[]
				{
						-1, 4, 0, -1
				});
	}
}
