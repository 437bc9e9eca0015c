package dk.torlatro.rflib.leaderboard;

import dk.torlatro.rflib.leaderboard.social.FacebookSession;
import dk.torlatro.rflib.leaderboard.social.OsaoService;

/**
 * Synchronisation und Dispatching von Aufgaben an das UI-Thread.
 * 
 * Diese Klasse wird zum Synchronisieren der Tasks verwendet.
 * Verhindert das doppelte Ausfuehren von Operationen und fuehrt Dispatches aus.
 *  
 */
public final class TaskGate
{
	/**
	 * Identifikatoren fuer Aufgaben die gestartet werden sollen.
	 */
	public static final int TASK_FACEBOOK_AUTHORIZE		= 1;
	
	
	private static boolean dispatching = false;
	private static boolean active = false;
	
	
	public static void dispatch(int id)
	{
		if (dispatching) {
			return;
		}
		
		dispatching = true;
		
		switch (id) {
		
			case TASK_FACEBOOK_AUTHORIZE:
				FacebookSession.requestPublishPermission();
				break;
		}
	}
	
	
	public static boolean isSourceReady(int source)
	{
		switch (source) {
		case 0: // OSAO
			return OsaoService.isSignedIn();
		case 1: // Facebook
			return FacebookSession.isLoggedIn();
		}
		
		return false;
	}
	
	public static void setActive(boolean isActive)
	{
		active = isActive;
	}
	
	public static boolean isActive()
	{
		return active;
	}

	public static void clearDispatching() {
		dispatching = false;
	}
}
