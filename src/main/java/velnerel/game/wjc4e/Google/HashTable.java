/*
 * Keeps Ai_hash entries in a fixed-size array sorted by hash in non-increasing order and finds
 * them by binary search. updateHash merges a result into an existing entry according to its depth
 * fields, or inserts it in sorted place. seekHash returns a stored entry only when its depths make
 * it usable for the request. push, pop and peek also let the same array work as a stack.
 */
package velnerel.game.wjc4e.Google;

public class HashTable
{
	boolean bModified = false;

	/**
	 * Live entries occupy tps[0..nSize); slots beyond nSize hold leftovers or null.
	 */
	Ai_hash[] tps;
	int nSize = 0;

	HashTable(int nSpace)
	{
		tps = new Ai_hash[nSpace];
	}
	
	/**
	 * Fills every slot so that push() can hand out a ready object.
	 */
	void instantiate()
	{
		for (int i=0; i<tps.length; i++) tps[i] = new Ai_hash();
	}
	
	void removeAllElements()
	{
		for (int i=0; i<nSize; i++)
		{
			tps[i] = null;
		}
		nSize = 0;
	}
	
	boolean isEmpty()
	{
		return nSize == 0;
	}
	
	/**
	 * Hands out the next preallocated slot; needs instantiate() first and has no capacity check.
	 */
	Ai_hash push()
	{
		return tps[nSize++];
	}
	
	/**
	 * Drops the entry silently when every slot is in use.
	 */
	void push(Ai_hash hash)
	{
		if (nSize == tps.length) return;
		tps[nSize++] = hash;
	}

	Ai_hash pop()
	{
		return nSize > 0 ? tps[--nSize] : null;
	}

	Ai_hash peek()
	{
		return nSize > 0 ? tps[nSize-1] : null;
	}

	Ai_hash peek(int n)
	{
		// n counts down from the top, so peek(0) is the same as peek(); null when fewer than n+1
		// entries exist.
		return nSize > n ? tps[nSize-1-n] : null;
	}
	
	void insert(int nPos, Ai_hash tp)
	{
		// Shifts entries [nPos, nSize) up by one. For example, nSize 3 and nPos 1 move two
		// entries. The caller must leave a free slot.
		System.arraycopy(tps, nPos, tps, nPos + 1, nSize - nPos);
		tps[nPos] = tp;
		nSize++;
	}

	/** 按哈希值降序排列的表中，二分查找并更新或插入项目。
	 */ 
	void updateHash(Ai_hash tp)
	{
		bModified = true;
		int ilo = 0, ihi = nSize-1;
		int pivot, ieq = 0;

		if (ihi < 0) { push(tp); return; } //表为空，直接压入。
		do
		{
			ieq = (ilo+ihi) >> 1;
			pivot = tps[ieq].hash;
			
			if (pivot == tp.hash)
			{
				// A stored entry searched more deeply wins, so a shallower result is dropped.
				if (tp.nSeekedDepth < tps[ieq].nSeekedDepth) return;  // 已有的项目搜索得更深。
				// 处理得分的存储。
				switch(tp.nDepth)
				{
				case -1:
					if (tps[ieq].value < tp.value)// 如果tp的得分大，替换进去。
					{
						tps[ieq] = tp;
					}
					return;
				case 0: //取平均值。
					// The shift floors: values 7 and -2 give 5>>1=2, and -3>>1 gives -2.
					tps[ieq].value = (tps[ieq].value+tp.value) >> 1;
					return;
				case 1: //直接替换掉哈希表中的值。
					tps[ieq].value = tp.value;
					return;
				default: //更新深度，并取平均值。
					tps[ieq].nDepth = tp.nDepth;
					tps[ieq].nSeekedDepth = tp.nSeekedDepth;
					tps[ieq].value = (tps[ieq].value+tp.value) >> 1;
					return;
				}
			}
			else if (pivot < tp.hash)
			{
				// The order is descending, so a probe smaller than the target sends the search
				// left.
				ihi = ieq - 1;
			}
			else
			{
				ilo = ieq + 1;
			}
		} while (ilo <= ihi);
		
		// updateHash stops adding at length-1 entries; after that, a new hash can only overwrite
		// the entry at the last probe, and only if it was searched at least as deeply.
		if (nSize >= (tps.length-1)) 
		{ //表格太满了。已经要移位了。只有替换。不再增加表格空间。
			if (tp.nSeekedDepth >= tps[ieq].nSeekedDepth) 
			{
				tps[ieq] = tp; //搜索的层次大的总是那么有用。
			}
			return;
		}

		// 以下是没有发现的情况。在哈希表中插入一个新的哈希表项目。
		if (pivot > tp.hash)
		{
			// Example with [9,5,2] and inserting 4: the probes end at index 2 (value 2), which is
			// not greater than 4, so 4 goes in at index 2, giving [9,5,4,2].
			++ieq;
		}
		//插入到哈希表中。
		insert(ieq, tp);
	}

	/** 普通的哈希取值。检查清楚是否有这样的哈希表项目。哈希表是一直按不增的顺序排列的
	 * 
	 * @param tp Ai_hash.
	 */
	Ai_hash seekHash(Ai_hash tp) {
		int ilo = 0, ihi = nSize-1;
		int ieq = 0, pivot;
		
		Ai_hash ai_hash = null;

		if (ihi < 0) 
		{
			return null;
		}
		
		do
		{
			ieq = (ilo+ihi) >> 1;
			pivot = tps[ieq].hash;
			
			if (pivot == tp.hash)
			{
				// The hash alone is not enough: the stored entry must have nDepth no greater and
				// nSeekedDepth no smaller than the request, otherwise the result is null.
				if (tps[ieq].nDepth <= tp.nDepth && tps[ieq].nSeekedDepth >= tp.nSeekedDepth)
				{
					ai_hash = tps[ieq]; //请求的搜索较浅，但之前已经做了深层搜索，提供这些信息给主函数。
				}
				break;
			}
			else if (pivot < tp.hash)
			{
				ihi = ieq - 1;
			}
			else
			{
				ilo = ieq + 1;
			}
		} while (ilo <= ihi);
		return ai_hash;
	}

	/** 不用整个Ai_hash，直接按哈希值查找。
	 */
	Ai_hash seekHash(int hash, int nDepth, int nSeekedDepth) {
		int ilo = 0, ihi = nSize-1;
		int ieq = 0, pivot;
		
		Ai_hash ai_hash = null;

		if (ihi < 0) 
		{
			return null;
		}
		
		do
		{
			ieq = (ilo+ihi) >> 1;
			pivot = tps[ieq].hash;
			
			if (pivot == hash)
			{
				if (tps[ieq].nDepth <= nDepth && tps[ieq].nSeekedDepth >= nSeekedDepth)
				{
					ai_hash = tps[ieq]; //请求的搜索较浅，但之前已经做了深层搜索，提供这些信息给主函数。
				}
				break;
			}
			else if (pivot < hash)
			{
				ihi = ieq - 1;
			}
			else
			{
				ilo = ieq + 1;
			}
		} while (ilo <= ihi);
		return ai_hash;
	}
}
