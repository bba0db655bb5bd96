/*
 * Maps external string ids to integer database ids. Two static maps hold one manager per session
 * id and one SQL session id per session id. Each manager holds four maps for its own session's
 * node events, client events, interface events and tutor responses. Values are stored as decimal
 * strings and each getter parses them back, returning -1 for an id that was never recorded.
 */
package edu.pitt.pathtutor.servlet.protocol;

import java.util.Map;

public class SQLKeyManager
{
  /**
   * Entries are added by createManager and removed by destroyManager.
   */
  private static Map _sessionManagerMap = new java.util.HashMap();
  /**
   * Static and shared by all managers; no method in this class removes entries from it, so a
   * session keeps its SQL session id after its manager is destroyed.
   */
  private static Map _sessionKeyMap = new java.util.HashMap();
  private Map _nodeEventKeyMap = new java.util.HashMap();
  private Map _clientEventKeyMap = new java.util.HashMap();
  private Map _interfaceEventKeyMap = new java.util.HashMap();
  private Map _tutorResponseKeyMap = new java.util.HashMap();

  /**
   * Instances come only from createManager, so each one belongs to exactly one session id.
   */
  private SQLKeyManager()
  {
  }

  public static SQLKeyManager getManager(String sessionID)
  {
    return (SQLKeyManager) _sessionManagerMap.get(sessionID);
  }

  public static void createManager(String sessionID)
  {
    // Replaces any manager already stored for this id, and with it every event id that manager had
    // recorded.
    _sessionManagerMap.put(sessionID, new SQLKeyManager());
  }

  public static void destroyManager(String sessionID)
  {
    _sessionManagerMap.remove(sessionID);
  }

  public static boolean hasManager(String sessionID)
  {
    return _sessionManagerMap.containsKey(sessionID);
  }

  public static boolean containsSessionID(String sessionID)
  {
    return _sessionKeyMap.containsKey(sessionID);
  }

  public boolean containsNodeEventID(String nodeEventID)
  {
    return _nodeEventKeyMap.containsKey(nodeEventID);
  }

  public boolean containsClientEventID(String clientEventID)
  {
    return _clientEventKeyMap.containsKey(clientEventID);
  }

  public boolean containsInterfaceEventID(String interfaceEventID)
  {
    return _interfaceEventKeyMap.containsKey(interfaceEventID);
  }

  public boolean containsTutorResponseID(String tutorResponseID)
  {
    return _tutorResponseKeyMap.containsKey(tutorResponseID);
  }

  /**
   * An unmapped id gives null, and Integer.parseInt(null) throws NumberFormatException, which
   * leaves the result at -1. Callers treat -1 as "not recorded".
   */
  public static int getSQLSessionID(String sessionID)
  {
    int id = -1;
    String sqlSessionID = (String) _sessionKeyMap.get(sessionID);
    try
    {
      id = Integer.parseInt(sqlSessionID);
    }
    catch (NumberFormatException ex)
    {
    }
    return id;
  }

  public int getSQLNodeEventID(String nodeEventID)
  {
    int id = -1;
    String sqlNodeEventID = (String) _nodeEventKeyMap.get(nodeEventID);
    try
    {
      id = Integer.parseInt(sqlNodeEventID);
    }
    catch (NumberFormatException ex)
    {
    }
    return id;
  }

  public int getSQLClientEventID(String clientEventID)
  {
    int id = -1;
    String sqlClientEventID = (String) _clientEventKeyMap.get(clientEventID);
    try
    {
      id = Integer.parseInt(sqlClientEventID);
    }
    catch (NumberFormatException ex)
    {
    }
    return id;
  }

  public int getSQLInterfaceEventID(String interfaceEventID)
  {
    int id = -1;
    String sqlInterfaceEventID = (String) _interfaceEventKeyMap.get(interfaceEventID);
    try
    {
      id = Integer.parseInt(sqlInterfaceEventID);
    }
    catch (NumberFormatException ex)
    {
    }
    return id;
  }

  public int getSQLTutorResponseID(String tutorResponseID)
  {
    int id = -1;
    String sqlTutorResponseID = (String) _tutorResponseKeyMap.get(tutorResponseID);
    try
    {
      id = Integer.parseInt(sqlTutorResponseID);
    }
    catch (NumberFormatException ex)
    {
    }
    return id;
  }

  public static void setSQLSessionID(String sessionID, int sqlSessionID)
  {
    // Stored as a string, for example 42 becomes "42", which getSQLSessionID parses back to 42.
    _sessionKeyMap.put(sessionID, Integer.toString(sqlSessionID));
  }

  public void setSQLNodeEventID(String nodeEventID, int sqlNodeEventID)
  {
    _nodeEventKeyMap.put(nodeEventID, Integer.toString(sqlNodeEventID));
  }

  public void setSQLClientEventID(String clientEventID, int sqlClientEventID)
  {
    _clientEventKeyMap.put(clientEventID, Integer.toString(sqlClientEventID));
  }

  public void setSQLInterfaceEventID(String interfaceEventID, int sqlInterfaceEventID)
  {
    _interfaceEventKeyMap.put(interfaceEventID, Integer.toString(sqlInterfaceEventID));
  }

  public void setSQLTutorResponseID(String tutorResponseID, int sqlTutorResponseID)
  {
    // A repeated tutor-response id overwrites the earlier mapping, so later lookups return the
    // newest row id.
    _tutorResponseKeyMap.put(tutorResponseID, Integer.toString(sqlTutorResponseID));
  }


}
