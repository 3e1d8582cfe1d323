/*
 * Holds one user's login data, favourite guide ids, and purchase and subscription lists, built
 * from a users row and refreshed from a server response. updateFromServer overwrites the fields
 * present in the response and reparses both lists. It records in the loaded flags whether each
 * list changed, and callers can read and reset those flags. saveToDatabase writes the login fields
 * and both lists' source XML back to the users table.
 */
package app.user;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Date;

import app.database.CursorReader;
import app.database.JgDatabase;
import app.download.DownloadResponse;
import app.settings.PlistSettings;

public class UserAccount
{
	private boolean fromServer=false;
	private String login;
	private String guestPassword;
	private Date lastLogin;
	private String password;
	private long userId;
	private String installCode=null;
	private ArrayList<Integer> favGuides;
	private PurchaseList purchases;
	private SubscriptionList subscriptions;
	private UserAccountListener listener;		
	private boolean subscriptionLoaded, purchasesLoaded;
	
	/**
	 * The purchases and suscription columns default to empty, so both lists start empty when
	 * absent, and both loaded flags start true.
	 */
	UserAccount(CursorReader c)
	{
		//no constructor público, sólo se puede crear a través de UserAccountHolder
		login=c.getString("login");
		lastLogin=c.getDate("lastLogin");
		password=c.getString("pass");
		userId=c.getLong("idUser");
		purchases=new PurchaseList(c.getString("purchases", ""));
		subscriptions=new SubscriptionList(c.getString("suscription",""), false);
		purchasesLoaded=subscriptionLoaded=true;
		
		//invitado
		PlistSettings set=PlistSettings.getInstance();
		if (login.equals(set.getString("invitadoLogin", "invitado")))
			guestPassword= set.getString("invitadoPass", "anonimo");
		else guestPassword= "";
		parseFavGuides(c.getString("favGuides"));
	}
	
	/**
	 * The input is a semicolon-joined id list, e.g. "4;9" gives [4, 9]; an empty string gives an
	 * empty list.
	 */
	private void parseFavGuides(String in)
	{
		if (in.length()>0)
		{
			String[] tokens=in.split(";");
			favGuides=new ArrayList<Integer>(tokens.length);
			for (String s : tokens)
				favGuides.add(Integer.parseInt(s));
		}
		else favGuides=new ArrayList<Integer>();
		
	}
	
	private void setLoadedFlags(boolean purchases, boolean suscription)
	{
		purchasesLoaded=purchases;
		subscriptionLoaded=suscription;
	}
	
	/**
	 * Each flag becomes true only when that list's parseXml replaced its contents. A null string
	 * leaves the list as it is and sets its flag false.
	 */
	private void loadLists(String purchases, String subscription)
	{
		setLoadedFlags(this.purchases.parseXml(purchases), this.subscriptions.parseXml(subscription, false));
	}

	
	
	/**
	 * Returns true when the id is added; an id already present is not added again.
	 */
	public boolean addFavGuide(int id)
	{
		int index=favGuides.indexOf(id);
		if (index==-1) favGuides.add(id);
		return index==-1;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	/**
	 * Copies into a new array, so changes to it do not reach favGuides.
	 */
	public int[] getFavGuides()
	{
		int[] ret=new int[favGuides.size()];
		if (ret.length>0) for (int i=0; i<ret.length; i++)
			ret[i]=favGuides.get(i);
		return ret;
	}
	
	public long getUserId()
	{
		return userId;
	}
	
	public String getInstallCode()
	{
		return installCode;
	}
	
	public UserAccountListener getListener()
	{
		return listener;
	}
	
	public String getLogin()
	{
		return login;
	}
	
	public String getGuestPassword()
	{
		return guestPassword;
	}
	
	public PurchaseList getPurchases()
	{
		return purchases;
	}
	
	public SubscriptionList getSubscriptions()
	{
		return subscriptions;
	}

	public boolean isPurchasesLoaded()
	{
		return purchasesLoaded;
	}
	
	public boolean isSubscriptionLoaded()
	{
		return subscriptionLoaded;
	}
	
	
	public void clearLoadedFlags()
	{
		purchasesLoaded=subscriptionLoaded=false;
	}

	public boolean isFromServer()
	{
		return fromServer;
	}
	
	/**
	 * The index is an int, so remove drops by position, not by value.
	 */
	public boolean removeFavGuide(int guide)
	{
		int i=favGuides.indexOf(guide);
		if (i!=-1) favGuides.remove(i);
		return i!=-1;	
	}
	
	/**
	 * Returns without writing when the database is null or fails to open. A row is inserted only
	 * when none has this idUser; otherwise that row is updated. lastLogin is stored in seconds,
	 * e.g. 1500 ms becomes 1.5. Favourite guides are not written here.
	 */
	public void saveToDatabase(JgDatabase db)
	{
		if (db==null || !db.open())
			return;
		
		String userIdStr= String.valueOf(userId);
		CursorReader c= db.query("SELECT * FROM users WHERE idUser = "+userIdStr);
		boolean update = !c.hasRows();
		c.close();
		
		ContentValues values=new ContentValues();
		values.put("login", login);
		values.put("pass", password);
		values.put("suscription", subscriptions.getXml());
		values.put("purchases", purchases.getXml());
		values.put("lastLogin", 0.001*lastLogin.getTime());
		
		if (update) 
		{
			values.put("idUser", userId);
			db.insertRow("users", values);
		}
		else db.updateRows("users", values, "idUser = " + userIdStr);
		db.close();
		
	}
	
	
	public void setListener(UserAccountListener listener)
	{
		this.listener=listener;
	}
	
	/**
	 * Each field missing from the response keeps its current value, and lastLogin becomes now. The
	 * server's suscripciones field feeds the subscription list.
	 */
	public void updateFromServer(DownloadResponse r) 
	{
		this.userId=r.getLong("idUser", userId);
		this.fromServer=true;
		this.password=r.getString("cod", password);
		this.installCode=r.getString("install_code", installCode);
		this.lastLogin=new Date();
		loadLists(r.getString("purchases", null), r.getString("suscripciones",null));
	}

}
