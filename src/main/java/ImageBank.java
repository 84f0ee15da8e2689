import javax.microedition.lcdui.Image;

public final class ImageBank
{

	public static Image screenImage;
	public static Sprite currentFont;
	public static Sprite fonts[];
	public static Sprite fontA;
	public static Sprite fontB;
	public static Sprite fontC;
	public static Sprite fontD;
	public static Sprite fontE;
	public static Sprite fontF;
	public static Sprite fontG;
	public static Sprite cursorSprite;
	public static Sprite fontI;
	public static Sprite fontJ;
	public static Sprite fontK;
	public static Sprite fontL;
	public static Sprite fontM;
	public static Sprite fontN;
	public static Sprite fontO;
	public static Sprite fontP;
	public static Sprite fontQ;
	public static Sprite fontR;
	public static Sprite fontS;
	public static Sprite fontT;
	public static Sprite fontU;
	public static Sprite fontV;
	public static Sprite fontW;
	public static Sprite fontX;
	public static Sprite fontY;
	public static Sprite fontZ;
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
		Game.collectGarbage();
	}

	public static void loadBoard()
	{
		fonts[1] = Game.loadSprite(0xf0001, -1);
		fonts[1].charMap = TextRenderer.charTable;
	}

	public static void loadMain()
	{
		if (fonts == null)
			fonts = new Sprite[5];
		if (fonts[0] == null)
		{
			fonts[0] = Game.loadSprite(0xf0000, -1);
			fonts[0].charMap = TextRenderer.charTable;
			fonts[3] = Game.loadSprite(0x100000, -1);
			fonts[3].charMap = TextRenderer.charTable;
			ImageBank.currentFont = fonts[0];
		}
	}

	public static void loadSpecial()
	{
		if (fontQ == null)
		{
			fonts[4] = Game.loadSprite(0x10100001, 1);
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
			fonts[2] = Game.loadSprite(0xf0002, -1);
			fonts[2].charMap = TextRenderer.charTable;
		}
	}

	public static void releaseFont2()
	{
		fonts[2] = null;
	}

	public static void loadA()
	{
		fontA = Game.loadSprite(0x160000, -1);
	}

	public static void loadMenuSprites()
	{
		if (fontD == null)
			fontD = Game.loadSprite(0xe0001, -1);
		if (fontE == null)
			fontE = Game.loadSprite(0x90004, 4);
		if (fontF == null)
			fontF = Game.loadSprite(0x90005, 1);
		if (fontJ == null)
			fontJ = Game.loadSprite(0xe0002, -1);
		if (fontK == null)
			fontK = Game.loadSprite(0xe0003, -1);
		if (fontL == null)
			fontL = Game.loadSprite(0xe0004, -1);
	}

	public static void loadX()
	{
		fontX = Game.loadSprite(0x160001, -1);
	}

	public static void loadMenu()
	{
		if (fontM == null)
			fontM = Game.loadSprite(0x100e0008, -1);
		loadSpecial();
	}

	public static void loadCustom(int sprId, boolean textured)
	{
		Game.spriteTextured = textured;
		fontV = Game.loadSprite(sprId, -1);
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
		Game.cachedSprite = null;
		fontV = null;
		fontR = null;
		Game.collectGarbage();
	}

	public static void loadN()
	{
		if (fontN == null)
			fontN = Game.loadSprite(0xe0006, -1);
	}

	public static void loadZ()
	{
		if (fontZ == null)
			fontZ = Game.loadSprite(0x160003, -1);
	}

	public static void loadBand()
	{
		if (fontB == null)
			fontB = Game.loadSprite(0x90000, 63);
		int fontStyle = Game.gameMode != 4 ? 0 : 1;
		fontW = Game.loadSprite(0x90003, 1 << fontStyle);
		fontW.setPalette(fontStyle);
	}

	public static void loadC()
	{
		if (fontC == null)
			fontC = Game.loadSprite(0x90001, -1);
	}

	public static void loadH()
	{
		if (cursorSprite == null)
			cursorSprite = Game.loadSprite(0x140000, -1);
	}

	public static void loadS()
	{
		if (fontS == null)
			fontS = Game.loadSprite(0x110000, -1);
		if (fontT == null)
			fontT = Game.loadSprite(0x120000, -1);
	}

	public static void releaseS()
	{
		fontS = null;
		fontT = null;
		Game.collectGarbage();
	}

	public static void loadPalette(int sprId)
	{
		fontP = null;
		Game.collectGarbage();
		fontP = Game.loadSprite(sprId, 1 << fontIndex);
		fontP.setPalette(fontIndex);
	}

	public static void loadPaletteB(int sprId)
	{
		fontO = null;
		Game.collectGarbage();
		fontO = Game.loadSprite(sprId, 1 << fontIndex);
		fontO.setPalette(fontIndex);
		if (fontI == null)
			fontI = Game.loadSprite(0x70001, -1);
	}

	public static void loadIndexed(int type, int extra)
	{
		if (type < 0)
			return;
		fontR = Game.loadSprite(Game.spriteResourceIds[type], extra);
	}

	public static void loadU()
	{
		fontU = Game.loadSprite(0x80001, -1);
	}

	public static void loadLogo()
	{
		if (logoImage == null)
			logoImage = Game.loadImage(0x150000);
	}

	public static void releaseLogo()
	{
		logoImage = null;
	}

	public static void loadY()
	{
		if (fontY == null)
			fontY = Game.loadSprite(0x80000, -1);
	}

	public static final int TYPES_TO_RESID[] =
	{
		0xa0001, 0xa0002, 0xa0003, 0xb0000, 0xb0001, 0xb0002, 0xb0003, 0xc0000
	};

	static 
	{
		fonts = new Sprite[5];
		bgSlotSkip = (new int[]
				{
						-1, 4, 0, -1
				});
	}
}
