/*
 * Static settings used across the package: game name and languages, pixel scale and margins for
 * two board layouts, game-mode codes, build and licensing strings, cash item prices with codes,
 * and advertising identifiers.
 */
package velnerel.game.wjc4e.Google;

public class def {
	static final String strGameName = "wjc4";
	static final String strAvailLanguage = "ko,en";
	static final String strDefaultLanguage = "en";

    // 보드 좌표
    static final float JANGGI_SCALE_X = 33.25f;	
    /**
     * getRealX and getRealY multiply a cell index by these scales and add the margins, and getIX
     * and getIY reverse that.
     */
    static final float JANGGI_SCALE_Y = 27.94f;
    
    static final float JANGGI_MARGIN_X = 16f;
    static final float JANGGI_MARGIN_Y = 15f;	

    /**
     * This layout has square cells and integer margins.
     */
    static final float CHESS_SCALE_X = 36.0625f;	
    static final float CHESS_SCALE_Y = 36.0625f;
    
   	static final int CHESS_MARGIN_X = 27;	
    static final int CHESS_MARGIN_Y = 21;	

	// 게임 프로세스 상태 
	// gameMode
	static final int GAME_FRONT1 = 0x101;
	static final int GAME_FRONT3 = 0x103;
	static final int GAME_HELPLIST = 0x800;
	static final int GAME_HELPDETAIL = 0x801;
	static final int GAME_OPTION = 0x400;
	static final int GAME_MENU = 0x200;
	static final int GAME_SAVE = 0x204;
	static final int GAME_LOAD = 0x205;
	static final int GAME_NEW = 0x302;
	/**
	 * These three modes sit above the low 16 bits used by the other mode codes.
	 */
	static final int GAME_BATTLENET = 0x30000;
	static final int GAME_TOUR = 0x20000;
	static final int GAME_BOARD = 0x10000;
	static final int GAME_QWINDOW = 0x2000;
	static final int DLG_INPUTNAME = 0x1000;
	
	static final boolean bDoArmAuthentication = false;
	
	static final int BTN_MEDAL = 0x100;
	
	static final int MAX_TOUR = 20;
	static final int MAX_CHARACTER = 48;
	
	static final int SCROLL_BAR_SIZE = 10;
	public static int KEYBOARD_SIZE = 120;

    final public static String AID = "";
    public final static String PID = "velnerel.game.wjc4e.Google";
    final public static String CID = "YOUR_LICENSE_PUBLIC_KEY";
    static final int FREE_TRIAL_TIME = 180000;

    static String strExpiredAt = "2011-08-01";
    static int nClientVersion = 1;
    final static String[] strCV = {"[테스트]","","[무료]"};
    static int nBuildType = 2+2;
    
    /**
     * Parallel with strCodeCashItem: nine entries matched by index, entry 0 priced at 0.
     */
    final static int[] nPriceCashItem = {0,1000,2000,3000,4000,5000,10000,20000,30000};
    final static String[] strCodeCashItem = {"GeneralItem","wjc4_2012_01","wjc4_2012_02","wjc4_2012_03","wjc4_2012_04","wjc4_2012_05","wjc4_2012_06","wjc4_2012_07","wjc4_2012_08"};

	static final int MAIN_RGB = 0xFF942B;

    // Admob 관련
    public static String Admob_FullScreenUnitID = "YOUR_ADMOB_FULLSCREEN_UNIT_ID";

    // Chartboost Ads 관련정보
    public static int ChartBoostInterval = 3;
    public static String Chartboost_AppID		= "YOUR_CHARTBOOST_APP_ID";
    public static String Chartboost_Signature	= "YOUR_CHARTBOOST_SIGNATURE";
}
