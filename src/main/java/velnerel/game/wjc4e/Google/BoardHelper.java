/*
 * Turns game actions into MSNetwork requests for a networked match. Most methods call sndQuery
 * with a notification type and two parameters, usually the local idDB plus an action code, along
 * with a target argument that is passed unchanged to ReqTalkTo. Result, record and charge requests
 * use MSNetwork's data calls instead. Callers poll isWaiting until a reply arrives.
 */
package velnerel.game.wjc4e.Google;

import velnerel.lib.MSNetwork;

public class BoardHelper
{
    MSNetwork NL;
    BattleNet BN;

    public static final int    NTF_GAME_RESTART     = 0x00020000;
    public static final int    NTF_GAME_OPEN        = 0x00020001;
    public static final int    NTF_GAME_NEXTMOVE    = 0x00020002;
    public static final int    NTF_GAME_QUERY       = 0x00020003;
    public static final int    NTF_GAME_VERSION     = 0x00020004;
    public static final int    NTF_GAME_ACKNEXTMOVE = 0x00020005;
    public static final int    NTF_PLAYER_DISCONNECT = 0x00020006;

    public BoardHelper(MSNetwork nL, BattleNet bn)
    {
        super();
        NL = nL;
        BN = bn;
    }

    public void sndQuery(int idTarget, int nType, int nParam1, int nParam2)
    {
        NL.ReqTalkTo(idTarget, nType, nParam1, nParam2, null);
    }

    /**
     * Starting a wait passes NTF_GAME_OPEN to setTimeout; stopping clears the timeout.
     */
    public void doWait(boolean bWait)
    {
        if(bWait)
        {
            NL.setTimeout(NTF_GAME_OPEN);
        }
        else
            NL.resetTimeout();
    }

    /**
     * Returns true while data is outstanding and yields the thread so a polling loop does not spin
     * hard. An MSNetwork error is handed to BN.OnError and also returns true.
     */
    public boolean isWaiting()
    {
        if(NL.nErrorCode!=0)
        {
            BN.OnError(null);
            return true;
        }

        if(NL.isWaiting4Data())
        {
            Thread.yield();
            return true;
        }

        return false;
    }

    public void Update(int nMove, int fLastMove)
    {
        sndQuery(-2, NTF_GAME_NEXTMOVE, nMove, fLastMove);
    }

    public void AckUpdate(int nPly)
    {
        sndQuery(0, NTF_GAME_ACKNEXTMOVE, BattleNet.idDB, nPly);
    }

    public void SetOpening(int fOpening)
    {
        sndQuery(-3, NTF_GAME_OPEN, BattleNet.idDB, fOpening);
    }

    public void RestartGame(int myID /*from*/, int opponentID /*to*/)
    {
        sndQuery(-1, NTF_GAME_RESTART, myID, opponentID);
    }

    /**
     * NTF_GAME_QUERY codes in the last parameter: 1 give up, 7 give up on timeout, 2 ask for a new
     * game, 3 decline it, 4 offer a draw, 5 reject and 6 accept a draw.
     */
    public void Giveup(boolean bTimeout)
    {
        sndQuery(-1, NTF_GAME_QUERY, BattleNet.idDB, bTimeout?7:1);
    }

    public void RequestNewGame()
    {
        sndQuery(0, NTF_GAME_QUERY, BattleNet.idDB, 2);
    }

    public void DeclineNewGame()
    {
        sndQuery(0, NTF_GAME_QUERY, BattleNet.idDB, 3);
    }

    public void RequestDraw()
    {
        sndQuery(0, NTF_GAME_QUERY, BattleNet.idDB, 4);
    }

    public void ReplyDraw(boolean bAccept)
    {
        sndQuery(-1, NTF_GAME_QUERY, BattleNet.idDB, bAccept?6:5);
    }

    public void SetVersion(int nVersion)
    {
        sndQuery(-2, NTF_GAME_VERSION, BattleNet.idDB, nVersion);
    }

    public void UpdateResult(int idWinner)
    {
        // Uses BN.tmpOpponent's idDB, so the opponent must be set before this is called.
        NL.ReqUpdateDataNoWait(MSNetwork.TYPE_GAMERESULT, BN.tmpOpponent.idDB, idWinner, null);
    }

    public MSNetwork getNL()
    {
        return NL;
    }

    public void RequestRecord()
    {
        NL.ReqData(MSNetwork.TYPE_GAMERECORD, 0, 0);
    }

    public void RequestCharge(int nAction, int nParam)
    {
        NL.ReqUpdateData(13, nAction, nParam, null);
    }

    public BattleNet getBN() {
        return BN;
    }
};
