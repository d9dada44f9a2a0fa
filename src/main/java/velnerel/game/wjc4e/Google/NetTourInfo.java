/*
 * A data holder with no behaviour: a four-entry RGB colour table, profile index constants and
 * fields that only the constructor touches, by setting strTour to null.
 */
package velnerel.game.wjc4e.Google;

/*
 * 대회 정보
 */
public class NetTourInfo extends MainBase
{
	static final int[]	rgbTourGrade = {0x808080, 0x56CB0F, 0x00A0FF, 0xD441EF };

	static final int	profile_NATION		= 0;
	static final int	profile_AGE				= 1;
	static final int	profile_PLAYTIME		= 2;
	static final int	profile_JOB				= 3;

	String strTour;
	int		idNextBattle[] = new int[2];
	int		nTourLicense;
	int		nTourIndex;
	int		nTourBonus;
	int		nTourCutOff;
	int		nTourLimitTime;
	int		nTourMaxExtend;

	public NetTourInfo()
	{
		strTour = null;
	}
}
