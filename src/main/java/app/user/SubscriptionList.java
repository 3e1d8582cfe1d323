/*
 * Parses an XML document of subscription records into a list sorted by priority and lock. Each
 * record carries a time window, priority, lock flag, action code and a content filter built as an
 * SQL subquery over Area_Senda. parseXml drops expired records, sorts the rest, and replaces the
 * stored list only when the group-wise comparison in sameAsStored finds a difference. Temporary
 * subscriptions ignore the document's time bounds and get a fixed window.
 */
package app.user;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.bitmap.XmlAttributeReader;

public class SubscriptionList
{
	public static class Subscription
	{
		private long from, to;
		private int priority;
		private boolean locked;
		private int action;
		private String filter;
		
		/**
		 * With tempSuscription the window runs from 0 to a fixed end instead of desde/hasta read
		 * as seconds. Each attribute that isn't empty or a lone wildcard becomes a clause, and the
		 * non-null clauses are joined with AND. For example, guia="5" and area="2" give "SELECT
		 * DISTINCT id_senda FROM Area_Senda WHERE id_senda IN (5) AND id_area IN (2)". With no
		 * clause at all the filter stays null, which hasNoFilter reports.
		 */
		private Subscription(XmlAttributeReader xml, boolean tempSuscription)
		{
			from=tempSuscription ? 0 : Math.round(1000*xml.getDouble("desde", 0));
			to=tempSuscription ? 253375970400000l : Math.round(1000*xml.getDouble("hasta", 253375970400.0));
			priority=xml.getInt("prioridad", 0);
			locked=xml.getBoolean("locked", false);
			action=xml.getInt("action", 0);
			
			String programa=buildClause(xml.getString("programa", ""), "id_program");
			String area=buildClause(xml.getString("area", ""), "id_area");
			String guia=buildClause(xml.getString("guia", ""), "id_senda");
			
			if (guia==null && programa==null && area==null) 
				filter=null;
			else
			{
				StringBuilder filter=new StringBuilder("SELECT DISTINCT id_senda FROM Area_Senda WHERE ");
				if (guia!=null)
				{
					filter.append(guia);
					if (area!=null || programa!=null)
						filter.append(" AND ");
				}
				if (area!=null)
				{
					filter.append(area);
					if (programa!=null)
						filter.append(" AND ");
				}
				// The program clause tests id_program, so it is wrapped in a subquery on
				// Program_Area that selects the matching id_area values.
				if (programa!=null) filter.append("id_area IN (SELECT DISTINCT id_area FROM Program_Area WHERE ")
						.append(programa)
						.append(")");
				this.filter= filter.toString();
			}
		}
		
		/**
		 * Two null filters match; otherwise both must be non-null and equal strings.
		 */
		private boolean matchesFilter(String aFilter)
		{
			if (filter==null) return aFilter==null;
			else return aFilter!=null && filter.equals(aFilter);
		}
		
		/**
		 * Empty input or a lone "*" gives null. Without "*", ids split on "|" or "," are parsed as
		 * longs, e.g. "1|2, 3" for id_area gives "id_area IN (1,2,3)". With a "*", each "|" token
		 * other than the wildcard is negated into an exclusion, e.g. "*|-3|-7" gives "id_area != 3
		 * AND id_area != 7". A non-numeric token throws NumberFormatException, which parseXml does
		 * not catch.
		 */
		private String buildClause(String xmlInput, String identifier)
		{
			String output;
			if (xmlInput.length()>0 && !xmlInput.equals("*"))
			{
				if (!xmlInput.contains("*"))
				{
					StringBuilder ids=new StringBuilder();
					for (String s : xmlInput.split("[|,]"))
					{
						if (ids.length()>0) ids.append(",");
						ids.append(Long.parseLong(s.trim()));
					}
					output= String.format("%s IN (%s)", identifier, ids.toString());
				}
				else 
				{
					int value;
					String key;
					StringBuilder list =new StringBuilder();
					boolean firstToken=true;
					for (String s : xmlInput.split("\\|")) if (!s.contains("*"))
					{
						value= -Integer.parseInt(s);
						if (firstToken) 
						{
							firstToken=false;
							key="";
						} 
						else key= " AND ";
						list.append(key).append(identifier).append(" != ").append(String.valueOf(value));
					}
					output= list.toString();
				}
			}
			else output=null;
			return output;
		}
		
		public boolean hasNoFilter()
		{
			return filter==null;
		}
		
		/**
		 * Priority and lock flag are left out here; sameAsStored handles them through the sort
		 * groups.
		 */
		boolean matches(Subscription that)
		{
			return this.matchesFilter(that.filter) && this.action == that.action && this.from == that.from && this.to == that.to;
		}
		
		public String getFilter()
		{
			return filter;
		}
		
		boolean isExpired(long now)
		{
			return (to-now)<0;
		}
		
		public boolean isLocked()
		{
			return locked;
		}
		
		/**
		 * Both bounds are exclusive, so at now == to a subscription is neither active nor expired.
		 */
		public boolean isActiveAt(long now)
		{
			return (now-from)>0 && (to-now)>0;
		}
		
		
	}
	
	private String xml=null;
	/**
	 * Kept sorted by the comparator in parseXml; sameAsStored depends on that order in both lists.
	 */
	private ArrayList<Subscription> subscriptionList;
	
	private SubscriptionList()
	{
		this.subscriptionList=new ArrayList<Subscription>();
	}
	
	public SubscriptionList(String input, boolean isTempSuscription)
	{
		this();
		this.parseXml(input, isTempSuscription);
	}
	
	/**
	 * Different sizes give false, and two empty lists give true. Otherwise each stored entry scans
	 * the new list from startAt, the stored index where its priority-and-lock group began. The
	 * scan stops at the first match or at the first new entry outside that group. Any stored entry
	 * left without a match makes the result false.
	 */
	private boolean sameAsStored(ArrayList<Subscription> newList)
	{
		boolean result;
		int count=newList.size();
		if (count!=subscriptionList.size())
			result=false;
		else if (count==0)
			result=true;
		else 
		{
			result=true;
			
			Subscription candidate=subscriptionList.get(0);
			boolean found;
			int startAt=0;
			for (int i=0; i<subscriptionList.size(); i++)
			{
				Subscription subscription=subscriptionList.get(i);
				if (subscription.priority!=candidate.priority || subscription.locked != candidate.locked)
				{
					candidate=subscriptionList.get(i);
					startAt=i;
				}
				found=false;
				for (int x=startAt; x<newList.size(); x++)
				{
					Subscription newItem=newList.get(x);
					if ((found=subscription.matches(newItem)))
					{
						break;
					}
					if (subscription.priority!=newItem.priority || subscription.locked != newItem.locked)
						break;
				}
				if (!found)
				{
					result=false;
					break;
				}
			}
			
		}
		return result;
	}
	
	
	
	String getXml()
	{
		return xml==null? "" : xml;
	}
	
	/**
	 * Returns the held list itself, not a copy.
	 */
	public ArrayList<Subscription> getSubscriptions()
	{
		return subscriptionList;
	}
	
	/**
	 * Null input returns false without touching anything. Parse errors are logged, and the entries
	 * read so far are still sorted and compared. Returns true only when the stored list was
	 * replaced.
	 */
	boolean parseXml(String input, boolean isTempSuscription)
	{
		if (input==null) return false;
		
		ArrayList<Subscription> list=new ArrayList<Subscription>();
		this.xml=input;
		if (input.length()>0)
		{
			XmlPullParser parser=Xml.newPullParser();
			long now=(new Date()).getTime();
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
							Subscription s =new Subscription(xml, isTempSuscription);
							if (!s.isExpired(now))
								list.add(s);
							xml.skipTag();
						}
					}
					
				}
			}
			catch (XmlPullParserException e)
			{
				Log.e("JGUserSubscription", "error parsing document: "+((XmlPullParserException)e).getMessage());
			}
			catch (IOException e)
			{
				Log.e("JGUserSubscription", "error parsing document:"+((IOException)e).getMessage());
			}
			
			// Sorts by ascending priority, with locked entries first within equal priority.
			// Collections.sort is stable, so document order is otherwise kept.
			Collections.sort(list, new Comparator<SubscriptionList.Subscription>() 
			{

				@Override
				public int compare(Subscription lhs, Subscription rhs)
				{
					if (lhs.priority!=rhs.priority)
						return lhs.priority-rhs.priority;
					if (lhs.locked==rhs.locked)
						return 0;
					else return lhs.locked?-1:1;
				}
			});
		}
		
		boolean newContent=!sameAsStored(list);
		
		if (newContent)
			this.subscriptionList=list;
		
		return newContent;
	}
	

}
