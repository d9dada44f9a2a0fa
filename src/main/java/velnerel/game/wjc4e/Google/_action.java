/*
 * One qkStack entry: two position and value pairs, hash h, and p, the mark that pop restores.
 */
package velnerel.game.wjc4e.Google;

class _action
{
	int p;			// 과거 Mark 값을 저장해 놓는다
	int sp;
	int sv;
	int dp;
	int dv;
	int h;
	
	_action( int s, int sV, int d, int dV, int h )
	{
		sp = s;
		sv = sV;
		dp = d;
		dv = dV;
		this.h = h;
	}
	
	_action() {}	// default constructor
	
	void set( int s, int sV, int d, int dV, int h )
	{
		sp = s;
		sv = sV;
		dp = d;
		dv = dV;
		this.h = h;
	}
}
