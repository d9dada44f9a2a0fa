/*
 * Growable stack of _action entries with a mark: push saves the current mark in each entry and pop
 * restores it, and the hash checks scan back only as far as the mark.
 */
package velnerel.game.wjc4e.Google;

public class qkStack
{
	_action[] buf	= null;
	int nSize		= 0;
	int nMark		= 0;
	
	qkStack()
	{
		buf = new _action[100];
		for( int i = 0; i < 100; i ++ )
			buf[i] = new _action();
	}
	
	void copyFrom( qkStack s )
	{
		nSize = s.nSize;
		nMark = s.nMark;
		buf = new _action[ s.buf.length ];
		// System.arraycopy copies references, so both stacks share the same _action objects.
		System.arraycopy( s.buf, 0, buf, 0, buf.length );
	}
	
	void removeAllElements()
	{
		nSize = 0;
		nMark = 0;
		// 전부 지우되, 버퍼의 메모리는 지우지 않는다
	}

	boolean isEmpty()
	{
		return nSize == 0;
	}
	
	void push( int s, int sV, int d, int dV, int h )
	{
		// When full, the buffer grows by 50 preallocated entries.
		if( nSize == buf.length )
		{
			_action[] tmp = new _action[ nSize + 50 ];
			System.arraycopy( buf, 0, tmp, 0, nSize );
			for( int i = 0; i < 50; i++ ) tmp[ nSize + i ] = new _action();
			buf = tmp;
		}
		buf[nSize].p = nMark;
		buf[nSize++].set(s, sV, d, dV, h);
	}
	
	_action pop()
	{
		_action result;
		if (nSize > 0) {
			nMark = buf[--nSize].p;
			result =  buf[nSize];
		}
		else result = null;
		return result;
	}
	
	_action peek()
	{
		return nSize > 0 ? buf[nSize - 1] : null; 
	}
	
	_action peek( int n )
	{
		return nSize > n ? buf[ nSize - 1 - n ] : null;
	}
	
	void setMarked()
	{
		nMark = nSize;
	}
	
	int getMarked()
	{
		return nMark;
	}

	boolean isRepeated() // 같은 쪽 수에서 마지막 해쉬가 두 번 이상 반복되는가? nMark 까지만 조사한다..
	{
		// Needs more than 6 entries; compares the last hash with every second entry back to nMark
		// and returns true on the second match, so nSize 9 and nMark 0 check indexes 6, 4, 2 and
		// 0.
		if( nSize > 6 )
		{
			int hash = buf[nSize-1].h;
			int count = 0;
			for( int i = nSize - 3; i>= nMark; i-=2 )
			{
				if( hash == buf[i].h ) 
				{
					count++;
					if( count >= 2 ) return true;
				}
			}
		}
		return false;
	}
	
	boolean isSameAsFourPliesBack()		// 4수 전과 해쉬가 같은가?
	{
		return( nSize > 6 && buf[nSize-1].h == buf[nSize-5].h );
	}
}
