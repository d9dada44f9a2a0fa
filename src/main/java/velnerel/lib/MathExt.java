/*
 * Integer trigonometry and small numeric helpers: angles are whole degrees, and sines and cosines
 * are scaled so that 1024 means 1.0. cos reads a 91-entry quarter-wave table and mirrors it into
 * the other quadrants, and sin, atan, RvX and RvY build on that same scale.
 */
package velnerel.lib;

public class MathExt {
	
	////////////////////////////////////////////////////////////////////////////////////////////
	static short[] rawCos = {1024,1023,1023,1022,1021,1020,1018,1016,1014,1011,1008,1005,1001,997,993,989,984,979,973,968,962,955,949,942,935,928,920,912,904,895,886,877,868,858,848,838,828,817,806,795,784,772,760,748,736,724,711,698,685,671,658,644,630,616,601,587,572,557,542,527,511,496,480,464,448,432,416,400,383,366,350,333,316,299,282,265,247,230,212,195,177,160,142,124,107,89,71,53,35,17,0};
	public static int cos(int degree)
	{
		// Negative angles fold by absolute value, which holds because cosine is even: -30 gives
		// 30. For example, 120 takes the second branch and returns -rawCos[60] = -511.
		degree = Math.abs(degree % 360);
	
		if( degree <= 90 ) return rawCos[degree];
		else if(degree <= 180 ) return -rawCos[180-degree];
		else if(degree <= 270 ) return -rawCos[degree-180];
		else return rawCos[360-degree];
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	public static int sin(int degree)
	{
		return cos(90 - degree );
	}	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// for atan calculation
	static short[] tanData = {0, 17, 35, 53, 71, 89, 107, 125, 143, 162, 180, 199, 217, 236, 255, 274, 293, 313, 332, 352, 372, 393, 413, 434, 455, 477, 499, 521, 544, 567, 591, 615, 639, 664, 690, 717, 743, 771, 800, 829, 859, 890, 922, 954, 988, 1024};
	
	public static int atan(int x, int y) {
	    int angle = 90;
	    
	    // The result is 0..359 degrees measured from +x toward +y; atan(0,0) fails the y>0 test
	    // and returns 270.
	    if( x==0 ) angle = y>0 ? 90:270;
	    else if( y==0 ) angle = x>0 ? 0:180;
	    else {
		    
		    int tmpx,tmpy;
			    tmpx = Math.abs(x);
			    tmpy = Math.abs(y);
		    
		    int tan = 0;
		    if( tmpx == tmpy ) angle = 45; 
		    else {
			    // This is the smaller side over the larger, scaled by 1024; since the sides differ
			    // here, it stays below 1024 and fits the 0..45 table.
			    if( tmpx>tmpy ) tan = (tmpy<<10)/tmpx; 
			    else tan = (tmpx<<10)/tmpy;
			    
				int start = 0;
				int end = 45;				
				
				// Binary search with at most six halvings. Example x=100, y=50: tan is 512, and
				// angle goes 22, 33, 27, 24, 25, 26, ending at 26.
				for(int j=0; j<6; ++j)
				{
				    if( end-start<=1 ) break;
				    angle=((end+start)>>1);
				    if( tan > tanData[angle] ) start = angle;
				    else end = angle;
				}
				
				if( tmpy>tmpx ) angle = 90 - angle;				
		    }
	 	    
	 	    // x<0 gives 180-a, and both negative gives 360-(180-a) = 180+a.
	 	    if( x<0 ) angle = 180 - angle;
	 	    if( y<0 ) angle = 360 - angle;
	    }
	   
	    return angle; 
	}
	////////////////////////////////////////////////////////////////////////////////////////////
	public static int RvX(int angle, int ox, int oy) {
		// Components below 2^20 in size keep both products and their sum within int before the
		// 10-bit shift.
		return (((ox*cos(angle))-(oy*sin(angle)))>>10);
	}	
	public static int RvY(int angle, int ox, int oy) {
		return (((ox*sin(angle))+(oy*cos(angle)))>>10);
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	// approximate length of the vector (from, to) without a square root
	public static int getLength( int from, int to ) {
		 int nLength = 0;
		 
		 int partial = (Math.abs(from) + Math.abs(to));
		 if( partial==0 ) return 0;
		 int longer = Math.abs(from)>Math.abs(to) ? Math.abs(from):Math.abs(to);
		 // Example (3,4): partial is 7, longer is 4, 8*4/7 = 4, and (18-4)*4/10 = 5; (10,0) gives
		 // exactly 10.
		 nLength = (18 - (8*longer/partial)) * longer / 10; 
		 return nLength;
	}

	
	////////////////////////////////////////////////////////////////////////////////////////////
	// signed angle from _sRad to _desRad in the given direction
	public static int getRadLength(int _sRad, int _desRad, boolean bClockWise)
	{
		int sRad = _sRad % 360;
		int desRad = _desRad % 360;
		
		if( sRad < 0 ) sRad += 360;
		if( desRad < 0 ) desRad += 360;
		
		// Clockwise gives 1..360 and counterclockwise gives -1..-360, so equal angles give a full
		// turn. From 350 to 10: clockwise gives 20, otherwise -340.
		if( bClockWise ) {
			return ( (desRad > sRad) ? (desRad - sRad) : (desRad - sRad + 360) );
		} else {
			return ( (sRad > desRad) ? (desRad - sRad) : (desRad - sRad - 360) );			
		}
	}	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// n0, n1 is positive 
	public static int Sigma(int n0, int n1)
	{
		int nSum = 0;
		for(;n0<=n1;++n0) nSum+=n0;
		return nSum;
	}

	
	////////////////////////////////////////////////////////////////////////////////////////////
	public static int OverDivide(int a, int b)
	{
		// Rounds up for positive operands: 7,2 gives 4 and 6,2 gives 3; b of 0 throws
		// ArithmeticException.
		return (a%b == 0) ? (a/b) : (a/b+1);  
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	public static float approach(float value, float tobe, float fRate, float margin)
	{
		// Weighted mean with weight 1/fRate on value and fRate on tobe: fRate 0.5, value 0, tobe
		// 10 gives 5/2.5 = 2; fRate 1 moves halfway.
		float newvalue = ((1/fRate)*value+tobe*fRate)/((1/fRate)+fRate);
		
		if( Math.abs(newvalue-tobe)<margin ) return tobe;
		else return newvalue;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	public static float approach2(float value, float tobe, float fV)
	{
		// Both tests run in turn, so value 10.5, tobe 10, fV 1 goes to 9.5, back to 10.5, then
		// snaps to 10.
		if( value>tobe) value -= fV;
		if( value<tobe ) value+= fV;
		if( Math.abs(value-tobe)<fV ) return tobe;		
		return value;
	}	
}
