package dk.torlatro.rflib.leaderboard.social;

import dk.torlatro.rflib.io.HttpPoster;

/**
 * Ein Slot fuer eine laufende Anfrage an den Server.
 */
public final class RequestSlot
{
	public HttpPoster request;	// wird null wenn abgearbeitet
	public int count;			// Erwartete Anzahl zurueckkommender Eintraege.
}
