/*
 * Shared constants and helpers: colors, UI sizes, key codes, market identifiers, and a packed-int
 * pointer format read back by the POINTER_ accessors. Every member is static, so the non-final
 * ones (sizes, seed, COMM_TYPE, TargetMarket) can be reassigned at runtime and all readers see the
 * change.
 */
package velnerel.lib;

public class defkey {
	/**
	 * These colors fit in 24 bits with no alpha byte, unlike TRANSPARENT_BACKGROUND_COLOR, which
	 * carries 0x40 in its top byte.
	 */
	public static final int BUTTON_FOCUSED_COLOR			= 0xff942b ;
	public static final int BUTTON_UNFOCUSED_COLOR			= 0xa04f00 ;
	public static final int BUTTON_MONEY_COLOR				= 0x80419d ;
	public static final int BUTTON_STATIC_COLOR				= 0x404040 ;
	public static final int BUTTON_STATIC_ALERTCOLOR		= 0xff0000 ;
	
	/**
	 * These sizes are not final, so code may rescale them at runtime.
	 */
	public static int KEYBOARD_SIZE  = 120;
	public static int FONT_SIZE      = 15;
	public static int FINGER_POINT_SIZE = 8;
	
	public static final int BUTTON_BASE_COLOR				= 0x000000 ;
	public static int  TRANSPARENT_BACKGROUND_COLOR			= 0x40000000 ;
	public static final int SCROLL_BAR_SIZE 			= 13 ;
	public static final int SCROLL_TOKEN_SIZE 			= 4 ;

	public static final int KEY_NUM1						= 8 ;
	public static final int KEY_NUM2						= 9 ;
	public static final int KEY_NUM3						= 10 ;
	public static final int KEY_NUM4						= 11 ;
	public static final int KEY_NUM5						= 12 ;
	public static final int KEY_NUM6						= 13 ;
	public static final int KEY_NUM7						= 14 ;
	public static final int KEY_NUM8						= 15 ;
	public static final int KEY_NUM9						= 16 ;
	public static final int KEY_NUM0						= 7 ;
	public static final int KEY_UP							= 19 ;
	public static final int KEY_DOWN						= 20 ;
	public static final int KEY_LEFT						= 21 ;
	public static final int KEY_RIGHT						= 22 ;
	public static final int KEY_COML						= 82 ;
	public static final int KEY_COMR						= 66 ;
	public static final int KEY_CLOSE						= 1023 |(1<<24);  // 사용하지 않는키. (가션용)
	/**
	 * Both page keys set bit 24, the same bit as POINTER_KEY, so they lie above the 24-bit value
	 * range.
	 */
	public static final int KEY_PGUP						= 0x1000000 | 0x400 ;
	public static final int KEY_PGDN						= 0x1000000 | 0x401 ;
	public static final int KEY_CLR							= 28 ;
	public static final int KEY_FIRE						= 62 ;
	public static final int KEY_STAR						= 17 ;
	public static final int KEY_POUND						= 18 ;
	public static final int KEY_CALL						= 5 ;
	public static final int KEY_VOL_UP						= 24 ;
	public static final int KEY_VOL_DOWN					= 25 ;

	public static int RandomSeed =1 ;
	public static int COMM_TYPE = 4 ;

    /**
     * Top-byte flags; POINTER_EVENT equals PRESSED|DRAGGED|RELEASED|LONGCLICK (0x02+0x04+0x08+0x10
     * = 0x1e), so masking with it tests for any pointer action, and POINTER_NULL is the sign bit.
     */
    public static final int POINTER_NULL         = 0x80000000	;
    public static final int POINTER_EVENT		 = 0x1e000000	;
    public static final int POINTER_KEY          = 0x1000000	;
    public static final int POINTER_IM           = 0x20000000	;
    public static final int POINTER_WORKAREA     = 0x40000000	;
    public static final int POINTER_PRESSED      = 0x2000000	;
    public static final int POINTER_DRAGGED      = 0x4000000	;
    public static final int POINTER_RELEASED     = 0x8000000	;
    public static final int POINTER_LONGCLICK    = 0x10000000	;
	public static final int POINTER_LONGCLICK_TIME	= 1000	;
	
    public static final int CHAT_KEY            = 1				;

	/**
	 * A pointer value packs x in bits 0-11 and y in bits 12-23, each 0..4095; e.g.
	 * PRESSED|(200<<12)|100 gives X 100, Y 200, PARAM 0x2000000.
	 */
	public static final int POINTER_X(int k)      { return ( k & 0xfff ) ; }
	/**
	 * The mask after the shift drops the flag byte, so sign extension from bit 31 cannot leak into
	 * y.
	 */
	public static final int POINTER_Y(int k)      { return ( k >> 12 ) & 0xfff ; }
	public static final int POINTER_PARAM( int k )      { return ( k & 0xff000000 ) ; }
	public static final int POINTER_VALUE( int k )      { return ( k & 0xffffff ) ; }

    static final int BT_TStore = 1;
    static final int BT_OZStore = 2;
    static final int BT_OlleMarket = 3;
    static final int BT_GooglePlay = 4;
    static final int BT_LGSmart = 5;
    static final int BT_LGSmartN = 6;
    static final int BT_SamSungApps = 7;
    /**
     * COMM_TYPE defaults to 4, the same value as CT_Google.
     */
    public static final int CT_Google = 4;
    public static final int CT_OLLE = 2;
    public static final int CT_OZ = 1;
    public static final int CT_TSTORE = 0;
    public static final int CT_iStore = 3;
    
    /**
     * Package-private, like the BT_ values, and set to BT_GooglePlay.
     */
    static int TargetMarket = BT_GooglePlay;
}
