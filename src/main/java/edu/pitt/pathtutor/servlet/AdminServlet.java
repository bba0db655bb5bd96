/*
 * Runs a Perl script through the Windows command shell on a directory under the web application
 * root and returns the script's output as an HTML page. init builds absolute, backslash-separated
 * script paths, and doGet picks cvs_init.pl or svn_init.pl by the action parameter and resolves
 * the target directory. Under the servlet's own lock, doGet resets the shared cvs_buffer, runs the
 * command and copies the buffer into the reply. runCommand starts two StreamGobbler threads that
 * append the process's error and output lines to that buffer, and waits for both before returning,
 * so the buffer is complete when doGet reads it.
 */
package edu.pitt.pathtutor.servlet;

import edu.pitt.pathtutor.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminServlet extends HttpServlet{
    private String homeDir; 
    private String projectDir; 
    private String cvs_commit = "cvs_commit.pl";
	private String cvs_init="cvs_init.pl";
	private String svn_init="svn_init.pl";
	private String perl="perl";
	private String shell="cmd";

	/**
	 * Passed as the argument after cmd, so the shell runs the rest of the array as one command and
	 * then exits.
	 */
	private String shell_flag="/C ";
	
	private StringBuffer cvs_buffer;

	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		// getRealPath gives the filesystem path of the application root; the slash is added so
		// plain concatenation below always has a separator.
		homeDir = getServletContext().getRealPath("/"); 
		if(!homeDir.endsWith("/"))
		    homeDir += "/";
		projectDir = homeDir + config.getInitParameter("project.dir");
		perl = config.getInitParameter("perl.path") + File.separator + perl;
		// Turns every slash into a backslash for the Windows shell; for example, a root of C:\app/
		// becomes C:\app\cvs_commit.pl.
		cvs_commit = (homeDir+cvs_commit).replace('/','\\');
		cvs_init = (homeDir+cvs_init).replace('/','\\');
		svn_init = (homeDir+svn_init).replace('/','\\'); 
		cvs_buffer=new StringBuffer();
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res)
	throws IOException
	{
		String response = "";
		String action=req.getParameter("action");
		if(action!=null) 
		{
			if(action.equals("update_cvs"))
			{
			    String dir=Utils.filter(req.getParameter("dir"));
			    // A missing or empty dir falls back to the configured project directory; anything
			    // else is taken relative to the application root.
			    if(dir==null || dir.length()==0)
				dir=projectDir;
			    else
				dir = homeDir + dir;
			    // One run at a time: the gobbler threads write to whatever cvs_buffer points at,
			    // so a concurrent request resetting it would mix or lose output.
			    synchronized(this) {
				cvs_buffer=new StringBuffer();
				// The quotes keep a path containing spaces as a single argument to the script.
				doCVSinit("\""+dir.replace('/','\\')+"\"");
				response = cvs_buffer.toString();
			    }
			}
			else if(action.equals("update_svn"))
			{
			    String dir=Utils.filter(req.getParameter("dir"));
			    if(dir==null || dir.length()==0)
				dir=projectDir;
			    else
				dir = homeDir + dir;
			    synchronized(this) {
				cvs_buffer=new StringBuffer();
				doSVNinit("\""+dir.replace('/','\\')+"\"");
				response = cvs_buffer.toString();
			    }
			}
			else {
			    response = "Unrecognized action";
			}
		} 
		else {
			response = "Unrecognized parameter";
		}
		if(res!=null)
		{
			res.setContentType("text/html");
			PrintWriter out = res.getWriter();
	
			out.println("<html>");
			out.println("<body>");
			out.println("<head>");
			out.println("<title>Response</title>");
			out.println("</head>");
			out.println("<body>");
			out.println(response.replaceAll("\n","<br>"));
			out.println("</body>");
			out.println("</html>");
		}

	}
	
	private void doCVSinit(String dir)
	{
		runCommand (new String[]{ shell,shell_flag,perl,cvs_init,dir});
	}
	
	private void doSVNinit(String dir)
	{
		runCommand (new String[]{ shell,shell_flag,perl,svn_init,dir});
	}

	
	/**
	 * Both streams are drained on their own threads while waitFor blocks, so the child cannot
	 * stall on a full pipe; the joins make sure the last lines are appended before the caller
	 * reads the buffer. Any exception is appended too, so it shows up in the reply.
	 */
	private void runCommand(String[] command)
	{
		try {
			Runtime rt = Runtime.getRuntime();
	        Process process = rt.exec(command);
	        Thread err = new StreamGobbler(process.getErrorStream());
	        Thread input = new StreamGobbler(process.getInputStream());
	        err.start();
	        input.start();
	        
	        process.waitFor();
	        err.join();
	        input.join();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			cvs_buffer.append(ex+"\n");
		}
	}

	 // reads a process stream line by line into cvs_buffer
	 private class StreamGobbler extends Thread
	    {
	        private InputStream is;

	        public StreamGobbler(InputStream is) {
	            this.is = is;
	        }

	        public void run() {
	            try{
		            BufferedReader br = new BufferedReader(new InputStreamReader(is));
		            String line = null;
		            while ((line = br.readLine()) != null){
		            	// Error and output lines arrive on two threads and are appended in
		            	// whatever order they are read, so the two streams can interleave.
		            	synchronized(cvs_buffer) {	            	
		    				cvs_buffer.append(line+"\n");
		    			}
		            }
		            br.close();
	            }
	            catch(IOException ioe){
	            	ioe.printStackTrace();
	            }
	        }
	        
	    }

}
