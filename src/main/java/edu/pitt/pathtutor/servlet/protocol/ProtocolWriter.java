/*
 * Writes protocol objects to a file for each session and tracks which case each user should do
 * next. When the class loads, it reads the ordered case list from cases.txt and scans the working
 * directory for finished protocol files to find each user's latest finished case. An instance
 * serializes every PROTOCOLEVENT value through an ObjectWriter opened on first use, flushing after
 * each object. finishSession closes that writer, renames the file after the case and end state,
 * and records a finished case. getNextCase then returns the case that follows the user's last
 * finished one.
 */
package edu.pitt.pathtutor.servlet.protocol;

import JSX.ObjectWriter;

import edu.pitt.pathtutor.agent.ACLMessageWrapper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ProtocolWriter implements PropertyChangeListener
{
  /**
   * The empty path is the current working directory, which holds the cases file and the finished
   * protocol files.
   */
  public static final String PATH = "";
  private File protocolFile;
  private String caseName;

  private static final String FINISHED = "finished";
  private static Vector cases;
  private static String casesFile = "cases.txt";
  /**
   * Shared by every instance and filled both by the startup scan and by finishSession.
   */
  private static java.util.Hashtable finishedProblem; // user name -> last finished case

  private ObjectWriter protocolWriter;

  static
  {
    // retrieve the list of cases from the cases.txt file
    casesFile = new File(PATH).getAbsoluteFile() + File.separator + casesFile;
    cases = new Vector();
    BufferedReader reader = null;
    try
    {
      reader = new BufferedReader(new FileReader(casesFile));
      for (String line = reader.readLine(); line != null; line = reader.readLine())
      {
        // Lines are trimmed and blank lines are kept as empty entries, so the file's line order is
        // the case order.
        cases.addElement(line.trim());
      }
    }
    catch (IOException ex)
    {
      System.err.println("ERROR: Problem reading cases file: [" + ex.getMessage() + "]");
      // If the file cannot be read, the list holds only this one case name, so getNextCase always
      // has an element to return.
      cases.addElement("AP_21");
    }
    finally
    {
      try
      {
        if (reader != null) reader.close();
        reader = null;
      }
      catch (IOException ex)
      {
      }
    }

    // retrieve the list of finished session by students
    finishedProblem = new java.util.Hashtable();
    try
    {
      String[] files = new File(PATH).getAbsoluteFile().list(new FilenameFilter()
      {
        public boolean accept(File dir, String name)
        {
          if (name.endsWith(FINISHED + ".xml"))
            return true;
          return false;
        }
      });
      for (int i = 0; i < files.length; i++)
      {
        // The file name is split on "-". The first token is the user and the fourth is the case;
        // for example, "alice-x-y-C3-protocol.finished.xml" gives alice and C3. A name with fewer
        // than four tokens throws, and the catch below ends the scan at that file.
        StringTokenizer tok = new StringTokenizer(files[i], "-");
        String user = tok.nextToken();
        // skip the second and third tokens
        tok.nextToken();
        tok.nextToken();
        String case_name = tok.nextToken();

        String curCase = (String) finishedProblem.get(user);
        // When a user has several finished files, the one whose case comes later in the list wins.
        if ((curCase == null) || (isLater(case_name, curCase)))
        {
          finishedProblem.put(user, case_name);
        }
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Walks the case list in order, and whichever of the two cases appears first decides the result.
   * With [A,B,C], isLater("C","A") meets A first and returns true. Equal cases, or cases missing
   * from the list, return false.
   */
  static boolean isLater(String case1, String case2)
  {
    for (int i = 0; i < cases.size(); i++)
    {
      String seqCase = (String) cases.elementAt(i);
      if (seqCase.equals(case1))
        return false;

      if (seqCase.equals(case2))
        return true;
    }
    return false;
  }

  public ProtocolWriter(File protocolFile)
  {
    this.protocolFile = protocolFile;
    File dir = protocolFile.getParentFile();
    // Creates missing parent directories so the first write can open the file.
    if (!dir.exists()) dir.mkdirs();
  }

  public void setCaseName(String n)
  {
    caseName = n;
  }

  protected void finalize()
  {
    try
    {
      if (protocolWriter != null)
        protocolWriter.close();
    }
    catch (IOException ex)
    {
    }
  }

  public void propertyChange(PropertyChangeEvent evt)
  {
    String evName = evt.getPropertyName();
    Object val = evt.getNewValue();
    if (evName.equalsIgnoreCase("PROTOCOLEVENT"))
    {
      processObject(val);
    }
  }

  public void processObject(Object val)
  {
    try
    {
      // The first write opens the file with FileOutputStream, which overwrites any earlier
      // content. Flushing after each object keeps the file current even if the session never
      // finishes.
      getProtocolWriter().writeObject(val);
      getProtocolWriter().flush();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public void finishSession(ACLMessageWrapper m)
  {
    if (protocolWriter != null)
      try
      {
        protocolWriter.close();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    protocolWriter = null;
    Object state = m.getContent();
    // The state content becomes part of the name: a file /p/f with case C3 and state "finished"
    // becomes /p/f-C3-protocol.finished.xml. caseName should be set first, or "null" appears in
    // the name.
    protocolFile.renameTo(new File(protocolFile.getAbsolutePath() + "-" + caseName + "-protocol." + state + ".xml"));

    if (state.equals(FINISHED))
    {
      finishedProblem.put(m.getUserName(), caseName);
    }
  }

  private ObjectWriter getProtocolWriter() throws IOException
  {
    if (protocolWriter == null)
    {
      protocolWriter = new ObjectWriter(new BufferedOutputStream(new FileOutputStream(protocolFile)));
    }
    return protocolWriter;
  }

  /**
   * With cases [A,B,C], a last finished case of B gives C and C wraps round to A. A user with no
   * record, or a recorded case missing from the list, gets the first case.
   */
  public String getNextCase(String username, String condition)
  {
    String caseName = (String) finishedProblem.get(username);
    if (caseName == null)
    {
      return cases.firstElement().toString();
    }
    for (int i = 0; i < cases.size(); i++)
    {
      if (caseName.equals(cases.get(i).toString()))
      {
        if (i < cases.size() - 1)
        {
          return cases.get(i + 1).toString();
        }
        else
        {
          return cases.get(0).toString();
        }
      }
    }
    return cases.firstElement().toString();
  }

}
