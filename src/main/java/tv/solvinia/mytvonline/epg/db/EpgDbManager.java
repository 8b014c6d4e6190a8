/*
 * Base for EPG stores, carrying the server id that initDb records.
 */
package tv.solvinia.mytvonline.epg.db;

public abstract class EpgDbManager implements IEpgDbManager {
    
    protected int mServerId;
}
