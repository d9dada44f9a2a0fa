/*
 * Holds NetItemInfo entries with no nulls and treats idDB as the key: addAll and modify replace
 * the entry with the same id or append a new one. Filters return new lists that share the same
 * item objects, and the two sorts reorder in place through one quicksort whose ordering is chosen
 * by mCompareFunction.
 */
package velnerel.game.wjc4e.Google;

import java.util.ArrayList;
import java.util.Collection;

public class NetItemInfoList extends ArrayList<NetItemInfo>
{
	private static final long serialVersionUID = 2930700464503602067L;

	@Override
	public NetItemInfoList clone()
	{
		// Shallow: the new list refers to the same items.
		NetItemInfoList clone=new NetItemInfoList();
		for (NetItemInfo ntv : this)
			clone.add(ntv);
		return clone;
	}

	@Override
	public void add(int index, NetItemInfo object)
	{
		if (object!=null)
			super.add(index, object);
	}

	@Override
	public boolean add(NetItemInfo object)
	{
		if (object==null)
			return false;
		return super.add(object);
	}

	@Override
	public boolean addAll(Collection<? extends NetItemInfo> args)
	{
		// Merges by idDB instead of appending, so repeated ids overwrite earlier entries.
		for (NetItemInfo about : args)
			modify(about);
		return true;
	}

	public void clearEverything()
	{
		for (NetItemInfo ni : this)
			ni.clearCache();
	}

	public NetItemInfoList ByCode(String strCode,boolean validOnly)
	{
		NetItemInfoList corresp=new NetItemInfoList();
		for (NetItemInfo ni : this)
		{
			if (ni.strItemCode==null)
				continue;
			if (ni.strItemCode.startsWith(strCode))
			{
				// Keeps items whose code starts with strCode; with validOnly, only those with a
				// current license.
				if ((validOnly && ni.isValidDRM()) || !validOnly)
					corresp.add(ni);
			}
		}
		return corresp;
	}

	public NetItemInfoList NotBuiltIn()
	{
		NetItemInfoList corresp=new NetItemInfoList();
		for (NetItemInfo ni : this)
		{
			if (!ni.isValidDRM())
				continue;
			corresp.add(ni);
		}
		return corresp;
	}

	public int getIndex(int idDB)
	{
		for (int i=0;i<size();i++)
		{
			NetItemInfo ni=get(i);
			if (ni.idDB==idDB)
				return i;
		}
		return -1;
	}

	public int getSafeIndex(int idDB)
	{
		int idx=getIndex(idDB);
		// Falls back to the first position when the id is absent, even on an empty list.
		if (idx<0) idx=0;
		return idx;
	}

	public NetItemInfo getByIDDB(int idDB)
	{
		for (NetItemInfo ni : this)
			if (ni.idDB==idDB)
				return ni;
		return null;
	}

	public void modify(NetItemInfo about)
	{
		int idx=getIndex(about.idDB);
		if (idx==-1)
			add(about);
		else
			set(idx,about);
	}

	public void registerHandler(NetItemInfo.onDRMCompletedHandler cb)
	{
		for (NetItemInfo ni : this)
			ni.registerHandler(cb);
	}

	/**
	 * Set by each sort just before qksort runs; compare() reads it during the sort.
	 */
	int mCompareFunction=0;
	public NetItemInfoList sortByCode()
	{
		mCompareFunction=0;
		qksort(0,size()-1);
		return this;
	}


	public NetItemInfoList sortByValue()
	{
		mCompareFunction=1;
		qksort(0,size()-1);
		return this;
	}

	private int compare(NetItemInfo i1,NetItemInfo i2)
	{
		int delta=0;
		switch(mCompareFunction)
		{
		case 0: // item
			// Orders by code descending; ties fall through to idDB ascending.
			delta=i2.strItemCode.compareTo(i1.strItemCode);
			if(delta!=0)return delta;
			break;
		case 1: // value
			// Orders by price*1000 minus mana result, ascending.
			int val1= i1.nPrice()*1000 - i1.nManaResult();
			int val2= i2.nPrice()*1000 - i2.nManaResult();
			delta=val1-val2;
			if(delta!=0)return delta;
		}
		return i1.idDB-i2.idDB;
	}

	private void 	qksort(int ilo,int ihi)
	{
		int ulo=0, uhi=0, ieq=0;
		NetItemInfo pivot;

		//check for array size
		if(ilo < ihi)
		{
			//initialize variables
			ulo=ilo; uhi=ihi; ieq=ilo;
			//quicksort
			pivot=get((ihi+ilo)>>1);
			//loop breaks when ulo crosses uhi
			while(ulo <= uhi)
			{
				//skip elements greater than pivot from the high end
				if(compare(get(uhi),pivot)>0)
				{
					uhi--;
					continue;
				}
				//swap elements at uhi and ulo
				final NetItemInfo tempEntry= get(ulo);
				set(ulo,get(uhi));
				set(uhi, tempEntry);
				// Elements below the pivot are collected at the front, up to ieq, and the
				// recursion skips the pivot-equal run between ieq and uhi.
				if(compare(get(ulo), pivot) < 0)
				{
					//swap elements at ulo and ieq
					final NetItemInfo tempEntry1= get(ieq);
					set(ieq,get(ulo));
					set(ulo,tempEntry1);
					ieq++;
				}
				//next ulo element is checked
				ulo++;
			}
			//recursively call qsort for first half
			qksort(ilo, ieq-1);
			//and second half
			qksort(uhi+1, ihi);
		}
	}
}
