/*
 * Room record: store reads room id and audience count, then, if more than those 8 bytes remain,
 * two players, each an id and a 140-byte block stored with idDB skipped.
 */
package velnerel.game.wjc4e.Google;

import java.io.DataInputStream;
import java.io.IOException;

import velnerel.lib.MSNetwork;

public class m_room {
	int idRoom;
	int nAudience;
	m_player player1 = null;
	m_player player2 = null;

	synchronized
	void store( DataInputStream dis, int nLen ) throws IOException
	{
		idRoom = MSNetwork.htonl( dis.readInt() );
		nAudience = MSNetwork.htonl( dis.readInt() );
		if( nLen > 8 )
		{
			int idDB = MSNetwork.htonl( dis.readInt() );
			player1 = BattleNet.playerCache.netcreate( idDB );
			player1.store( dis, 140, true );
			idDB = MSNetwork.htonl( dis.readInt() );
			player2 = BattleNet.playerCache.netcreate( idDB );
			player2.store( dis, 140, true );
		}
	}
		
	
}
