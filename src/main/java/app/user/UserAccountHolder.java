package app.user;

import app.database.CursorReader;
import app.database.JgDatabase;

public class UserAccountHolder
{
	private UserAccount user=null;
	
	/**
	 * Returns true when a user is held after loading a different id, false when the same id is
	 * already held or no row was found.
	 */
	public boolean loadUser(JgDatabase database, long userId)
	{
		boolean differentUser = true;
		if (user != null && user.getUserId() == userId)
		{
			differentUser = false;
		}
		else
		{
			
			if (database.open())
			{
				CursorReader c= database.query("SELECT *, (SELECT group_concat(id_guia, ';') FROM favorites WHERE id_user = users.idUser) AS favGuides FROM users WHERE idUser = "+userId);
				if (c.advance())
				{
					// The previous user's listener is detached before it is replaced.
					if (user != null && user.getListener()!=null) 
					{
						user.setListener(null);
					}
					user =new UserAccount(c);
				}
				c.close();
				database.close();
			}
			// When no row is found the previous user stays held and this is false.
			differentUser = user != null && user.getUserId() == userId;
		}
		
		return differentUser;
	}
	
	/**
	 * Only a different user id replaces the held user; the check needs a non-null argument.
	 */
	public boolean setUser(UserAccount user)
	{
		if (this.user != null && this.user.getUserId() == user.getUserId())
		{
			return false;
		}
		else
		{
			this.user = user;
			return true;
		}
	}
	
	public UserAccount getUser()
	{
		return user;
	}
	

}
