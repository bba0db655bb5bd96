/*
 * Checks a username and password sent by a client against the database and answers with a single
 * plain line, "OK" on success or a message otherwise. init reads the database settings from
 * context parameters and opens one DBTool that every request of this servlet shares. GET is
 * handled exactly like POST. When the check throws, the DBTool is torn down and re-initialised so
 * the next attempt gets a fresh connection, and the client is asked to retry.
 */
package edu.pitt.pathtutor.servlet;

import edu.pitt.pathtutor.servlet.protocol.DBTool;
import edu.pitt.pathtutor.util.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthServlet extends HttpServlet{
	private String sessionAuthName;
	private String dbDriver;
	private String dbURL;
	private String dbUser;
	private String dbPasswd;

	private DBTool dbTool;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		sessionAuthName = config.getServletContext().getInitParameter("session.authname");
		dbDriver = config.getServletContext().getInitParameter("db.driver");
		dbURL = config.getServletContext().getInitParameter("db.url");
		dbUser = config.getServletContext().getInitParameter("db.user");
		dbPasswd = config.getServletContext().getInitParameter("db.passwd");

		dbTool = new DBTool();
		dbTool.init(dbDriver,dbURL,dbUser,dbPasswd);
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
		doPost(req,res);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
		String userName = req.getParameter("username");
		String passwd = req.getParameter("passwd");
		// The password is passed through Utils.unencodePassword before the empty checks, so those
		// checks apply to its result, not the raw parameter.
		passwd = Utils.unencodePassword(passwd);
		String study = req.getParameter("study");
		
		if(userName != null && !userName.equals("")) {
			if(passwd != null && !passwd.equals("")) {
					// Check password
					int[] ids=null;
					// study is an optional comma list turned into ints, e.g. "3,7" gives {3, 7};
					// without it ids stays null. Each piece must be a plain integer, since
					// parseInt throws NumberFormatException otherwise, and this happens outside
					// the try below.
					if(study!=null) {
						String[] s=study.split(",");
						ids = new int[s.length];	
						for(int i=0;i<ids.length;i++)
							ids[i]=Integer.parseInt(s[i]);
					}
					
					try {
						if(dbTool.isUserValidadated(userName,passwd,ids)) {
							sendToClient("OK",res);
						} else {
							sendToClient("Username or password is invalid.",res);
						}
					} catch(Exception e) {
						e.printStackTrace();
						try {
							this.dbTool.destroyDB();
							this.dbTool.init(dbDriver,dbURL,dbUser,dbPasswd);
						} catch (SQLException ex) {
							sendToClient("SQL problem! Unable to reset DB connection!",res);
							return;
						}
						sendToClient("SQL problem! DB Connection restarted. Please retry!",res);
					}			
			}
			else
				sendToClient("Password is empty.",res);
		}
		else
			sendToClient("Username is empty.",res);
	}

	/**
	 * Closes the writer, so each response carries exactly one message; an IOException while
	 * writing is ignored.
	 */
	public void sendToClient(String m,HttpServletResponse res) {
		try {
			PrintWriter out = res.getWriter();
			out.println(m);
			out.close();
		} catch(IOException e) {
		}
	}
}
