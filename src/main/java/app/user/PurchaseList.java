/*
 * Parses an XML document of purchase records into a map keyed by purchase id, dropping expired
 * records, and keeps a separate list of the records active now. parseXml builds a fresh map and
 * compares it with the stored one. Only when they differ does it swap the new map in and rebuild
 * the active list. The constructor and later refreshes both go through parseXml. Times are read as
 * seconds and held as milliseconds.
 */
package app.user;

import app.bitmap.ObjectMap;
import app.bitmap.XmlAttributeReader;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PurchaseList
{	
	public static class Purchase
	{
		private String purchaseId;
		private long from, to, timestamp;
		private boolean active;
		
		/**
		 * Each time attribute is in seconds and is scaled to milliseconds and rounded, e.g.
		 * desde="1.5" becomes 1500. A missing desde gives 0 and a missing hasta the fixed default
		 * bound. Active starts false until refreshActive is called.
		 */
		private Purchase(XmlAttributeReader xml)
		{
			from=Math.round(1000*xml.getDouble("desde", 0));
			to=Math.round(1000*xml.getDouble("hasta", 253375970400.0));
			purchaseId= xml.getString("id", "");
			active=false;
			timestamp=Math.round(1000*xml.getDouble("timestamp", 0));
		}

		/**
		 * Id and timestamp are not compared, so a record whose timestamp alone changed counts as
		 * the same.
		 */
		boolean matches(Purchase that)
		{
			return this.active == that.active && this.from == that.from && this.to == that.to;
		}
		
		public String getPurchaseId()
		{
			return purchaseId;
		}
		
		public long getTimestamp()
		{
			return timestamp;
		}
		
		public boolean isExpired(long now)
		{
			return (to-now)<0;
		}
		
		/**
		 * Both bounds are exclusive: at now == from or now == to the result is false. The flag is
		 * stored as well as returned.
		 */
		public boolean refreshActive(long now)
		{
			return (active= (now-from)>0 && (to-now)>0);
		}
	}
	
	private String xml;
	private final ArrayList<Purchase> activePurchases=new ArrayList<Purchase>();
	/**
	 * parseXml replaces this map whole rather than editing it, and recomputes activePurchases
	 * right after each swap.
	 */
	private ObjectMap<Purchase> purchaseMap= new ObjectMap<Purchase>();
	
	PurchaseList(String xml)
	{
		parseXml(xml);
	}
	
	private boolean isSameAsStored(Purchase purchase)
	{
		boolean found = false;
		Purchase myPurchase = purchaseMap.get(purchase.purchaseId);
		if (myPurchase != null)
		{
			found = myPurchase.matches(purchase);
		}
		return found;
	}
	
	/**
	 * True only when the sizes agree and every new entry has a stored entry with the same id that
	 * matches it. Since ids key both maps, equal sizes plus this one-way check cover both
	 * directions.
	 */
	private boolean isSameSet(ObjectMap<Purchase> purchaseList)
	{
		boolean sameSet = purchaseList != null && purchaseList.size() == purchaseMap.size();
		if (sameSet) for (Purchase p : purchaseList.values()) if (!isSameAsStored(p))
		{
			sameSet = false;
			break;
		}
		return sameSet;
	}
	
	private void collectActive(long now)
	{
		activePurchases.clear();
		activePurchases.ensureCapacity(purchaseMap.size());
		for (Purchase p: purchaseMap.values())
			if (p.refreshActive(now)) activePurchases.add(p);
	}
	
	/**
	 * Reads the flag set at the last refresh; an unknown id gives false.
	 */
	public boolean isPurchaseActive(String id)
	{
		Purchase p=purchaseMap.get(id);
		return p!=null && p.active;
	}
	
	/**
	 * Returns a copy, so callers can change it without touching this list.
	 */
	public ArrayList<Purchase> getActivePurchases()
	{
		return new ArrayList<PurchaseList.Purchase>(activePurchases);
	}
	
	String getXml()
	{
		return xml==null? "" : xml;
	}
	
	public boolean isEmpty()
	{
		return activePurchases.size()==0;
	}
	
	/**
	 * Each given purchase is checked by id against the stored map, not against activePurchases
	 * itself; a null list gives false.
	 */
	public boolean matchesActive(ArrayList<Purchase> that)
	{
		boolean matchActive = that != null && that.size() == activePurchases.size();
		if (matchActive) for (Purchase p : that) if (!isSameAsStored(p))
		{
			matchActive = false;
			break;
		}
		return matchActive;
	}
	
	/**
	 * A null input returns false and leaves even the stored XML unchanged. An empty string yields
	 * an empty set, which replaces a non-empty one. Only direct children of the root element are
	 * read; skipTag moves past each child's content. On a parse error the records read so far are
	 * still compared and may be stored. Returns true only when the stored set was replaced.
	 */
	boolean parseXml(String input)
	{
		if (input==null) return false;
		
		// One clock reading serves the whole parse, so every record is judged at the same instant.
		long now=(new Date()).getTime();
		ObjectMap<Purchase> purchaseList = new ObjectMap<Purchase>();
		this.xml=input;
		if (input.length()>0)
		{
			XmlPullParser parser=Xml.newPullParser();
			try
			{
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				XmlAttributeReader xml=new XmlAttributeReader(parser);
				parser.setInput(new StringReader(this.xml));
				if (parser.nextTag()==XmlPullParser.START_TAG)
				{
					while (parser.next()!=XmlPullParser.END_TAG)
					{
						if (parser.getEventType()==XmlPullParser.START_TAG)
						{
							Purchase p =new Purchase(xml);
							// Its active state is set now, so the comparison with the stored set
							// matches like with like.
							p.refreshActive(now);
							if (!p.isExpired(now))
								purchaseList.put(p.purchaseId, p);
							xml.skipTag();
						}
					}
					
				}
			}
			catch (XmlPullParserException e)
			{
				Log.e("JGUserPurchaseList", "error parsing document: "+((XmlPullParserException)e).getMessage());
			}
			catch (IOException e)
			{
				Log.e("JGUserPurchaseList", "error parsing document:"+((IOException)e).getMessage());
			}
		}
		boolean updateData = !isSameSet(purchaseList);
		if (updateData)
		{
			this.purchaseMap = purchaseList;
			collectActive(now);
		}
		
		return  updateData;
	}
	
	

}
