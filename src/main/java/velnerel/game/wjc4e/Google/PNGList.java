/*
 * Maps numeric image-pack ids to pack names for a GLImagePool: each MSR_ constant is an index into
 * strMSR, and the constructor hands this array to the superclass field of the same name so the
 * pool sees these names.
 */
package velnerel.game.wjc4e.Google;

import velnerel.lib.GLImagePool;

public class PNGList extends GLImagePool{
	public static final int MSR_MISC=0;
	public static final int MSR_TOUR=1;
	public static final int MSR_COMMON=2;
	public static final int MSR_Icons=3;
	public static final int MSR_INTRO=4;
	public static final int MSR_NET=5;
	public static final int MSR_HELP=6;
	public static final int MSR_TEXTURE=7;
	public static final int MSR_Thumb=8;
	public static final int MSR_ACTION=9;
	public static final int MSR_TOURB=10;
	public static final int MSR_JANGGI=11;
	public static final int MSR_CHESS=12;
	public static final int MSR_RMEDAL=13;
	public static final int MSR_RTROPHY=14;
	public static final int MSR_RTOUR=15;
	public static final int MSR_BG=16;
	// image pack names, indexed by the MSR_ constants above
	public String strMSR[]={"imgMisc","imgTour","imgCommon","imgIcons","imgIntro","imgNet","imgHelp","imgTex","imgThumb","imgAction","imgTourB","imgJ0","imgC0","imgRMedal","imgRTrophy","imgRTour","imgBg"};
	
	public PNGList(){
		super();
		// Needed because this class's strMSR field shadows the inherited one; without it the
		// superclass field would not refer to this list.
		super.strMSR=this.strMSR;
	}

}
