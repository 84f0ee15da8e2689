import javax.microedition.lcdui.Image;

public final class ImageBank
{

	public static Image screenImage;
	public static BitmapFont currentFont;
	public static BitmapFont fonts[];
	public static BitmapFont fontA;
	public static BitmapFont fontB;
	public static BitmapFont fontC;
	public static BitmapFont fontD;
	public static BitmapFont fontE;
	public static BitmapFont fontF;
	public static BitmapFont fontG;
	public static BitmapFont cursorSprite;
	public static BitmapFont fontI;
	public static BitmapFont fontJ;
	public static BitmapFont fontK;
	public static BitmapFont fontL;
	public static BitmapFont fontM;
	public static BitmapFont fontN;
	public static BitmapFont fontO;
	public static BitmapFont fontP;
	public static BitmapFont fontQ;
	public static BitmapFont fontR;
	public static BitmapFont fontS;
	public static BitmapFont fontT;
	public static BitmapFont fontU;
	public static BitmapFont fontV;
	public static BitmapFont fontW;
	public static BitmapFont fontX;
	public static BitmapFont fontY;
	public static BitmapFont fontZ;
	public static BitmapFont backdrop;
	public static BitmapFont snapPuddle;
	public static BitmapFont menuFrame;
	public static BitmapFont gauge;
	public static BitmapFont dashes;
	public static int fontIndex;
	public static final int bgSlotSkip[];
	public static Image logoImage;
	public static Image overlayImage;

	public ImageBank()
	{
	}

	public static void releaseBoard()
	{
		fonts[1] = null;
		GameEngine.requestGc();
	}

	public static void loadBoard()
	{
		fonts[1] = GameEngine.loadSprite(0xf0001, -1);
		fonts[1].charMap = TextRenderer.charTable;
	}

	public static void loadMain()
	{
		if (fonts == null)
			fonts = new BitmapFont[5];
		if (fonts[0] == null)
		{
			fonts[0] = GameEngine.loadSprite(0xf0000, -1);
			fonts[0].charMap = TextRenderer.charTable;
			fonts[3] = GameEngine.loadSprite(0x100000, -1);
			fonts[3].charMap = TextRenderer.charTable;
			ImageBank.currentFont = fonts[0];
		}
		prepareAssets();
	}

	public static void prepareAssets()
	{
		if (backdrop == null)
			backdrop = GameEngine.loadSprite(0x160002, -1);
		if (snapPuddle == null)
			snapPuddle = GameEngine.loadSprite(0xe0005, -1);
	}

	public static void loadSpecial()
	{
		if (fontQ == null)
		{
			fonts[4] = GameEngine.loadSprite(0x10100001, 1);
			fonts[4].charMap = TextRenderer.charTable;
			fontQ = fonts[4];
		}
	}

	public static void releaseSpecial()
	{
		fonts[4] = null;
		fontQ = null;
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

	public static void loadA()
	{
		fontA = GameEngine.loadSprite(0x160000, -1);
	}

	public static void loadMenuSprites()
	{
		// The level and its pause menu draw the soft-key icons and menu sprites too.
		loadMenu();
		if (fontD == null)
			fontD = GameEngine.loadSprite(0xe0001, -1);
		if (fontE == null)
			fontE = GameEngine.loadSprite(0x90004, 4);
		if (fontF == null)
			fontF = GameEngine.loadSprite(0x90005, 1);
		if (fontJ == null)
			fontJ = GameEngine.loadSprite(0xe0002, -1);
		if (fontK == null)
			fontK = GameEngine.loadSprite(0xe0003, -1);
		if (fontL == null)
			fontL = GameEngine.loadSprite(0xe0004, -1);
		if (menuFrame == null)
			menuFrame = GameEngine.loadSprite(0xe0007, -1);
		if (dashes == null)
			dashes = GameEngine.loadSprite(0xe0000, -1);
	}

	public static void loadX()
	{
		fontX = GameEngine.loadSprite(0x160001, -1);
	}

	public static void loadMenu()
	{
		if (fontM == null)
			fontM = GameEngine.loadSprite(0x100e0008, -1);
		// Every menu draws its arrows and bands from fontD and its lock marks from fontN, so each
		// menu set-up loads them.
		if (fontD == null)
			fontD = GameEngine.loadSprite(0xe0001, -1);
		loadN();
		loadSpecial();
	}

	public static void loadCustom(int sprId, boolean showIntro)
	{
		GameEngine.introDialog = showIntro;
		fontV = GameEngine.loadSprite(sprId, -1);
	}

	public static void releaseAnimations()
	{
		fontA = null;
		fontX = null;
	}

	public static void resetImages()
	{
		fonts = null;
		fontA = fontB = fontC = fontD = fontE = fontF = fontG = cursorSprite = fontI = fontJ = fontK = fontL = fontM = null;
		fontN = fontO = fontP = fontQ = fontR = fontS = fontT = fontU = fontV = fontW = fontX = fontY = fontZ = null;
		backdrop = snapPuddle = menuFrame = gauge = dashes = null;
	}

	public static void reloadImages()
	{
		loadMain();
		loadBoard();
		loadMenu();
		loadFont2();
		loadLogo();
	}

	public static void releaseZ()
	{
		fontZ = null;
	}

	public static void releaseAll()
	{
		fontD = null;
		fontG = null;
		fontJ = null;
		fontK = null;
		fontL = null;
		cursorSprite = null;
		fontV = null;
		fontM = null;
		fontW = null;
		fontY = null;
		fontE = null;
		fontF = null;
		fontP = null;
		fontO = null;
		fontI = null;
		GameEngine.splashSprite = null;
		fontV = null;
		fontR = null;
		GameEngine.requestGc();
	}

	public static void loadN()
	{
		if (fontN == null)
			fontN = GameEngine.loadSprite(0xe0006, -1);
	}

	public static void loadZ()
	{
		if (fontZ == null)
			fontZ = GameEngine.loadSprite(0x160003, -1);
	}

	public static void loadBand()
	{
		if (fontB == null)
			fontB = GameEngine.loadSprite(0x90000, 63);
		int fontStyle = GameEngine.gameMode != 4 ? 0 : 1;
		fontW = GameEngine.loadSprite(0x90003, 1 << fontStyle);
		fontW.setPage(fontStyle);
	}

	public static void loadC()
	{
		if (fontC == null)
			fontC = GameEngine.loadSprite(0x90001, -1);
		if (gauge == null)
			gauge = GameEngine.loadSprite(0x90002, -1);
	}

	public static void loadH()
	{
		if (cursorSprite == null)
			cursorSprite = GameEngine.loadSprite(0x140000, -1);
	}

	public static void loadS()
	{
		if (fontS == null)
			fontS = GameEngine.loadSprite(0x110000, -1);
		if (fontT == null)
			fontT = GameEngine.loadSprite(0x120000, -1);
	}

	public static void releaseS()
	{
		fontS = null;
		fontT = null;
		GameEngine.requestGc();
	}

	public static void loadPalette(int sprId)
	{
		fontP = null;
		GameEngine.requestGc();
		fontP = GameEngine.loadSprite(sprId, 1 << fontIndex);
		fontP.setPage(fontIndex);
	}

	public static void loadPaletteB(int sprId)
	{
		fontO = null;
		GameEngine.requestGc();
		fontO = GameEngine.loadSprite(sprId, 1 << fontIndex);
		fontO.setPage(fontIndex);
		if (fontI == null)
			fontI = GameEngine.loadSprite(0x70001, -1);
	}

	public static void loadIndexed(int trophyId, int pageMask)
	{
		if (trophyId < 0)
			return;
		fontR = GameEngine.loadSprite(GameEngine.trophySpriteIds[trophyId], pageMask);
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

	public static void loadY()
	{
		if (fontY == null)
			fontY = GameEngine.loadSprite(0x80000, -1);
	}

	public static final int TYPES_TO_RESID[] =
	{
		0xa0001, 0xa0002, 0xa0003, 0xb0000, 0xb0001, 0xb0002, 0xb0003, 0xc0000
	};

	static 
	{
		fonts = new BitmapFont[5];
		bgSlotSkip = (new int[]
				{
						-1, 4, 0, -1
				});
	}
}
