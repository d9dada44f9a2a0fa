/*
 * Holds one search-cache entry and stores it as three ints: the first packs the ply into the low
 * 16 bits, the seeked depth into bits 16-23 and the depth into the top byte; hash and value
 * follow.
 */
package velnerel.game.wjc4e.Google;

import velnerel.lib.MSDRMFile;

public class Ai_hash
{
    short nPly;
    byte nDepth;
    byte nSeekedDepth;
    int hash;
    int value;

    Ai_hash()
    {
    }
    Ai_hash(MSDRMFile rms)
    {
        int dw = rms.readInt();
        nPly = (short)(dw&0xFFFF);
        nSeekedDepth = (byte)((dw>>16)&0xFF);
        nDepth = (byte)((dw>>24)&0xFF);
        hash = rms.readInt();
        value = rms.readInt();
    }
    public void save(MSDRMFile rms)
    {
        rms.writeInt((nDepth<<24)|(nSeekedDepth<<16)|nPly);
        rms.writeInt(hash);
        rms.writeInt(value);
    }
};
