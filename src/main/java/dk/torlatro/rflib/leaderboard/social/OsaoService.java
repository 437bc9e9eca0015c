package dk.torlatro.rflib.leaderboard.social;

import dk.torlatro.app.GameMain;
import dk.torlatro.rflib.io.HttpPoster;
import dk.torlatro.rflib.leaderboard.Friend;
import dk.torlatro.rflib.leaderboard.LeaderboardCallback;
import dk.torlatro.rflib.leaderboard.LeaderboardEntry;
import dk.torlatro.rflib.leaderboard.TaskGate;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Android-Zugriffsklasse fuer den OSAO-Leaderboard-Server.
 * 
 * Diese Klasse beherrscht die gesamte Kommunikation mit einem OSAO-Leaderboard-Server.
 * Sie arbeitet mit mehreren Klassen zusammen, um die Abfragen (HttpPoster)
 * durchzufuehren. Der Datenaustausch erfolgt in XML und wird per XmlPullParser
 * eingelesen.
 */
public final class OsaoService
{
	private static final String[] LEADERBOARD_IDS = {
		"2"
	};

	private static String osaoUserId = null;

	// der aktuelle Request
	private static int requestedAction = -1;
	private static boolean signedIn = false;

	private static LeaderboardCallback osaoCallback = null;

	private static RequestSlot[] requestSlots = new RequestSlot[4];


	/**
	 * Hilfsmethode, um einen einfachen Text aus dem aktuellen XML-Node auszulesen.
	 * 
	 * Z.B. <Elemente><Liste>Inhalt</Liste></Elemente> - es wird ja immer nur
	 * der innere Inhalt des Knotens zurueckgegeben.
	 * @param xpp
	 * @return Den in den aktuellen XML-Knoten enthalten Inhalt.
	 */
	private static String findElementText( XmlPullParser xpp, String ElementName )
	{
		try
		{
			int eventType = xpp.getEventType();
			boolean foundNode = false;
			while ( eventType != XmlPullParser.END_DOCUMENT )
			{
				if ( eventType == XmlPullParser.START_TAG ) // start processing
															// node
				{
					if ( xpp.getName().equals( ElementName ) )
					{
						foundNode = true;
					}
				}
				else if ( eventType == XmlPullParser.TEXT )
				{
					if ( foundNode )
					{
						return xpp.getText();
					}
				}

				try
				{
					eventType = xpp.next();
				}
				catch ( IOException e )
				{
					throw new RuntimeException( "parser.next() failed: " + e );
				}
			}
		}
		catch ( XmlPullParserException e )
		{
			throw new RuntimeException( "FindNode failed: " + e );
		}
		return "";
	}

	/**
	 * Maskiert Text fuer die Verwendung in XML-Elementen.
	 */
	private static String escapeXml( String text )
	{
		// null wie bei der String-Verkettung als "null" uebernehmen
		if ( text == null )
		{
			return "null";
		}
		return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
				.replace( "\"", "&quot;" ).replace( "'", "&apos;" );
	}

	/**
	 * Erzeugt die Request-Slots.
	 */
	public static void initRequests()
	{
		for ( int i = 0; i < requestSlots.length; i++ )
		{
			requestSlots[i] = new RequestSlot();
		}
	}

	/**
	 * Score in OSAO-Server uebertragen.
	 * 
	 * @param score Score
	 * @param lbIndex Leaderboard-Index, eins der Leaderboard.LEADERBOARD_*.
	 */
	public static void reportScore( int score, int lbIndex )
	{
		// hier immer auf 2 (Nr. des Leaderboards) gesetzt
		final String leaderboardId = LEADERBOARD_IDS[0];

		final RequestSlot slot = requestSlots[2];
		if ( slot.request == null )
		{
			slot.request = new HttpPoster( "http://mcms.osao.com/live/v5.asmx" );

			// der XML-Request
			String data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<soap:Body>"
					+ "<ReportScore xmlns=\"http://mcms.osao.com/live/\">"
					+ "<OsaoUserId>" + osaoUserId + "</OsaoUserId>"
					+ "<myScore>" + score + "</myScore>"
					+ "<LeaderboardId>" + leaderboardId + "</LeaderboardId>"
					+ "</ReportScore>"
					+ "</soap:Body>"
					+ "</soap:Envelope>";

			slot.request.send( data );

			TaskGate.setActive( true );
		}
	}

	/**
	 * Laedt die Leaderboard-Daten vom Server.
	 * 
	 * Die Parameter werden nicht ausgewertet; es werden immer die Raenge
	 * 1 bis 100 der Freunde abgefragt.
	 */
	public static void fetchLeaderboardRange( int lbIndex, int nWho, int nStart, int nEnd, boolean friendsOnly, LeaderboardCallback callback )
	{
		// abbrechen, wenn es noch einen pendeneden Request gibt
		if ( requestSlots[3].request != null )
		{
			if ( null != callback )
			{
				callback.onFailure();
			}
			return;
		}

		requestSlots[3].request = new HttpPoster( "http://mcms.osao.com/live/v5.asmx" );

		// hier immer auf 2 (Nr. des Leaderboards) gesetzt
		final String leaderboardId = LEADERBOARD_IDS[0];

		String data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "  <soap:Body>"
				+ "\t<GetLeaderboardInRange xmlns=\"http://mcms.osao.com/live/\">"
				+ "\t  <OsaoUserId>" + osaoUserId + "</OsaoUserId>"
				+ "\t  <LeaderboardId>" + leaderboardId + "</LeaderboardId>"
				+ "\t  <Range>0</Range>"
				+ "\t  <Start>1</Start>"
				+ "\t  <End>100</End>"
				+ "\t  <friendsOnly>1</friendsOnly>"
				+ "\t</GetLeaderboardInRange>"
				+ "  </soap:Body>"
				+ "</soap:Envelope>";

		// Raenge 1 bis 100: bis zu 100 Eintraege
		requestSlots[3].count = 100;

		requestSlots[3].request.send( data );
		osaoCallback = callback;
		TaskGate.setActive( true );
	}

	private static void parseLeaderboard( String data )
	{
		if ( data == null )
		{
			// Gescheitert
			if ( null != osaoCallback )
			{
				osaoCallback.onFailure();
			}

			return;
		}

		XmlPullParserFactory factory;
		try
		{
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware( true );

			// PullParser einrichten
			XmlPullParser parser = factory.newPullParser();

			// XML-Quelle als String setzen
			parser.setInput( new StringReader( data ) );

			// Ziel-Bestenliste fuellen
			LeaderboardEntry[] leaderboard = new LeaderboardEntry[requestSlots[3].count];
			// Gesuchter Eintrag, wird implizit gefuellt, wenn er auf der
			// Bestenliste gefunden wird
			LeaderboardEntry leaderboardUserEntry = null;
			int leaderboardSize = 0;

			try
			{
				int element = parser.getEventType();
				LeaderboardEntry curBest = null;
				int curDataType = -1;

				while ( element != XmlPullParser.END_DOCUMENT )
				{
					// start processing node
					if ( element == XmlPullParser.START_TAG )
					{
						if ( parser.getName().equals( "LeaderboardEntry" ) )
						{
							curBest = new LeaderboardEntry();
							leaderboard[leaderboardSize++] = curBest;
						}
						if ( parser.getName().equals( "UserName" ) )
						{
							curDataType = 0; // String
						}
						else if ( parser.getName().equals( "Score" ) )
						{
							curDataType = 2; // Integer
						}
						else if ( parser.getName().equals( "Rank" ) )
						{
							curDataType = 1; // Integer
						}
						else if ( parser.getName().equals( "OsaoId" ) )
						{
							curDataType = 3; // String
						}
						else
						// Ignorieren
						{
							curDataType = -1;
						}

					}
					else if ( element == XmlPullParser.TEXT )
					{
						if ( curBest != null )
						{
							if ( curDataType == 0 )
							{
								// Namen setzen
								curBest.userName = parser.getText();
							}
							if ( curDataType == 2 )
							{
								// Wert auslesen
								curBest.score = Integer.parseInt( parser.getText() );
							}
							if ( curDataType == 1 )
							{
								// Wert auslesen
								curBest.rank = Integer.parseInt( parser.getText() );
							}
							if ( curDataType == 3 )
							{
								// Id auslesen
								curBest.osaoId = parser.getText();
							}
						}
					}

					try
					{
						element = parser.next();
					}
					catch ( IOException e )
					{
						// Abgebrochen
						if ( null != osaoCallback )
						{
							osaoCallback.onFailure();
						}
						throw new RuntimeException( "xpp.next() failed: " + e );
					}
				}
			}
			catch ( XmlPullParserException e )
			{
				// Abgebrochen
				if ( null != osaoCallback )
				{
					osaoCallback.onFailure();
				}
				throw new RuntimeException( "FindNode failed: " + e );
			}

			// so viele Eintraege gelesen
			LeaderboardEntry[] result = new LeaderboardEntry[leaderboardSize]; // Es
																				// werden
																				// oft
																				// weniger
																				// Daten
																				// sein
																				// als
																				// gewuenscht

			// den eigenen Score & alle droppen
			for ( int i = 0; i < result.length; i++ )
			{
				result[i] = leaderboard[i];

				if ( result[i].osaoId.equals( osaoUserId ) )
				{
					// Userinfos gefunden
					leaderboardUserEntry = result[i];
				}
			}

			if ( null != osaoCallback )
			{
				osaoCallback.onResult( leaderboardUserEntry, result );
			}
		}
		catch ( XmlPullParserException e )
		{
			throw new RuntimeException( "NetworkReportScoreResult failed: " + e );
		}
	}

	public static void signInNetwork( String network, String userName )
	{
		if ( requestSlots[0].request == null )
		{
			requestSlots[0].request = new HttpPoster( "http://mcms.osao.com/live/v5.asmx" );

			final String data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<soap:Body>"
					+ "<NetworkSignIn xmlns=\"http://mcms.osao.com/live/\">"
					+ "<NetworkId>1</NetworkId>" // Facebook ID type
					+ "<NetworkUserId>" + escapeXml( network ) + "</NetworkUserId>"
					+ "<NetworkUsername>" + escapeXml( userName ) + "</NetworkUsername>"
					+ "<ExistingOsaoId>" + osaoUserId + "</ExistingOsaoId>"
					+ "</NetworkSignIn>"
					+ "</soap:Body>"
					+ "</soap:Envelope>";

			requestSlots[0].request.send( data );

			requestedAction = 1;
			TaskGate.setActive( true );
		}
	}

	/**
	 * Friends-Liste an OSAO-Server uebermitteln.
	 * @param friends Liste mit Friend-Eintraegen.
	 */
	public static void updateNetworkFriends( Friend[] friends )
	{
		if ( requestSlots[1].request == null )
		{
			requestSlots[1].request = new HttpPoster( "http://mcms.osao.com/live/v5.asmx" );

			String data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ " <soap:Body>"
			+ "\t<NetworkFriendsUpdate xmlns=\"http://mcms.osao.com/live/\">"
			+ "\t  <OsaoUserId>" + osaoUserId + "</OsaoUserId>"
			+ "\t  <friends>";

			for ( int i = 0; i < friends.length; i++ )
			{
				data += "\t\t<NetworkFriends>"
					+ "\t\t  <UserName>" + escapeXml( friends[i].name ) + "</UserName>"
					+ "\t\t  <NetworkId>" + escapeXml( friends[i].uid ) + "</NetworkId>"
					+ "\t\t  <NetworkIdType>1</NetworkIdType>" // Facebook
																// ID type
					+ "\t\t</NetworkFriends>";
			}

			data += "\t  </friends>"
				+ "\t</NetworkFriendsUpdate>"
				+ "  </soap:Body>"
				+ "</soap:Envelope>";

			requestSlots[1].request.send( data );

			TaskGate.setActive( true );
		}
	}

	//---------------------------------------------------------------
	// Status methods
	//---------------------------------------------------------------

	public static boolean isSignedIn()
	{
		return signedIn;
	}

	public static void clearSession()
	{
		osaoUserId = null;
		signedIn = false;
	}

	public static void processResponses()
	{
		for ( int i = 0; i < requestSlots.length; i++ )
		{
			if ( requestSlots[i].request != null )
			{
				if ( requestSlots[i].request.getStatus() == 0 )
				{
					String result = requestSlots[i].request.getResponse();

					// Bei einem Fehler den Slot freigeben; die Bestenliste meldet den Fehlschlag
					if ( result == null )
					{
						if ( i == 3 )
						{
							parseLeaderboard( null );
						}
						requestSlots[i].request = null;
						TaskGate.setActive( false );
						continue;
					}

					switch ( i )
					{
					// Sign-In-Antwort auswerten.
					case 0:
						try
						{
							XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
							factory.setNamespaceAware( true );

							// PullParser einrichten
							XmlPullParser parser = factory.newPullParser();

							if ( parser != null )
							{
								// XML-Quelle als String setzen
								parser.setInput( new StringReader( result ) );

								String resultId = findElementText( parser, "NetworkSignInResult" );
								if ( resultId != "" )
								{
									// Login OK
									osaoUserId = resultId;

									GameMain.submitScore( true );
									signedIn = true;

									if ( requestedAction == 1 )
									{
										FacebookSession.queryFriends();
									}
								}
								else
								{
									// Login fehlgeschlagen
									GameMain.submitScore( false );
								}
							}
							else
							{
								// Login fehlgeschlagen
								GameMain.submitScore( false );
							}
						}
						catch ( org.xmlpull.v1.XmlPullParserException e )
						{
							throw new RuntimeException( "NetworkSignInResult failed: " + e );
						}

						requestSlots[i].request = null;
						TaskGate.setActive( false );
						break;

					// Antwort auf die uebertragene Friends-Liste.
					case 1:
						try
						{
							XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
							factory.setNamespaceAware( true );

							// PullParser einrichten
							XmlPullParser parser = factory.newPullParser();

							// XML-Quelle als String setzen
							parser.setInput( new StringReader( result ) );

							String userId = findElementText( parser, "NetworkFriendsUpdateResult" );
						}
						catch ( org.xmlpull.v1.XmlPullParserException e )
						{
							throw new RuntimeException( "NetworkFriendsUpdateResult failed: " + e );
						}

						requestSlots[i].request = null;
						TaskGate.setActive( false );
						break;

					// Antwort auf die Score-Meldung.
					case 2:
						try
						{
							XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
							factory.setNamespaceAware( true );

							// PullParser einrichten
							XmlPullParser parser = factory.newPullParser();

							// XML-Quelle als String setzen
							parser.setInput( new StringReader( result ) );

							// Ignorieren
							String str = findElementText( parser, "ReportScoreResult" );
						}
						catch ( org.xmlpull.v1.XmlPullParserException e )
						{
							throw new RuntimeException( "NetworkReportScoreResult failed: " + e );
						}
						requestSlots[i].request = null;
						TaskGate.setActive( false );
						break;

					// Leaderboard-Daten.
					case 3:
						parseLeaderboard( result );
						requestSlots[i].request = null;
						TaskGate.setActive( false );
						break;
					}
				}
			}
		}
	}
}
