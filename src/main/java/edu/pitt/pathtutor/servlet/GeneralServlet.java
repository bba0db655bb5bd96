/*
 * Serves three form actions on one URL for GET or POST: creating a student account, mailing an
 * account's stored password to its registered address, and mailing user feedback to a contact
 * address. init reads database settings from context parameters, and study, SMTP host and contact
 * address from this servlet's parameters. processRequest writes an HTML page for each action and
 * then either forwards to dispatch when it is non-empty, or serializes tosend as a Java object
 * when it is set. sendMail turns a Properties bag holding both message fields and javax.mail
 * settings into a MimeMessage and sends it over SMTP.
 */
package edu.pitt.pathtutor.servlet;

import edu.pitt.pathtutor.servlet.protocol.DBTool;
import edu.pitt.pathtutor.util.Utils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GeneralServlet extends HttpServlet {

	private String study="Deployment";
	private String smtp="smtp.mailhost.example";
	private String contact="contact@mailhost.example";
	private DBTool db;


	public void init(ServletConfig conf) throws ServletException { 
		super.init(conf);

		String dbDriver = conf.getServletContext().getInitParameter("db.driver");
		String dbURL = conf.getServletContext().getInitParameter("db.url");
		String dbUser = conf.getServletContext().getInitParameter("db.user");
		String dbPassword = conf.getServletContext().getInitParameter("db.passwd");
		// getInitParameter returns null for an absent parameter, which replaces the field's
		// default with null.
		study = conf.getInitParameter("study");
		smtp = conf.getInitParameter("smtp");
		contact = conf.getInitParameter("contact");

		db=new DBTool();
		db.init(dbDriver,dbURL,dbUser,dbPassword);

	}


	protected void doGet(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
		processRequest(req,res);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
		processRequest(req,res);
	}

	private void processRequest(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {

		String dispatch="";
		String action=req.getParameter("action");
	
		Object tosend=null;
		
		if(action==null) {
			dispatch=null; tosend=null;	
		}
		else if(action.equals("create_user"))
		{
			// create new user
			String username=Utils.filter(req.getParameter("username"));
			String password=Utils.filter(req.getParameter("password"));
			String rpassword=Utils.filter(req.getParameter("rpassword"));
			
			// Checks run in order: all three fields present, then matching passwords, then a free
			// username; only then is the account created.
			if(username!=null && password!=null && rpassword!=null)
			{
				if(!password.equals(rpassword))
				{
					res.setContentType("text/html;");
	    			res.getWriter().println("<center><p><h1>User Error</h1><br>Passwords do not match. Press <b>Back</b> button to return.</center>");
	    			res.getWriter().close();	
				}
				else if(db.hasUsername(username))
				{
					res.setContentType("text/html;");
	    			res.getWriter().println("<center><p><h1>User Error</h1><br>User name "+username+" already exists. Press <b>Back</b> button to return.</center>");
	    			res.getWriter().close();	
				}
				else {
					// Only optional fields with a non-empty value are stored, so an absent field
					// leaves no key in prop at all.
					Properties prop=new Properties();
					String aff=Utils.filter(req.getParameter("affiliation"));
					String spe=Utils.filter(req.getParameter("specialty"));
					String tra=Utils.filter(req.getParameter("training"));
					String com=Utils.filter(req.getParameter("comment"));
					String ema=Utils.filter(req.getParameter("email"));
					if(aff!=null && aff.length()>0)
						prop.setProperty("affiliation",aff);
					if(spe!=null && spe.length()>0)
						prop.setProperty("specialty",spe);
					if(com!=null && com.length()>0)
						prop.setProperty("comment",com);
					if(ema!=null && ema.length()>0)
						prop.setProperty("email",ema);
					if(tra!=null && tra.length()>0) {
						// Choosing "otherradio" (any case) takes the free-text other parameter as
						// the training; if that is missing the value becomes "other".
						if(tra.equalsIgnoreCase("otherradio")) {
							tra=req.getParameter("other");
							if(tra==null) tra="other";
						}
						prop.setProperty("training",tra);
					}
					// The new account is tied to the study configured for this servlet, not one
					// given in the request.
					db.createStudent(username,password,study,prop);
					
					res.setContentType("text/html;");
	    			res.getWriter().println("<center><p><h1>Thank You</h1><br>Account has been created with username <b>"+username+"</b></center>");
	    			res.getWriter().close();	
				}
			}
			else {
    			res.setContentType("text/html;");
    			res.getWriter().println("<center><p><h1>User Error</h1><br>Blank username or password. Press <b>Back</b> button to return.</center>");
    			res.getWriter().close();
			}
			
			
		}
		else if(action.equals("send-password")) {
			String username=Utils.filter(req.getParameter("username"));
			String email=Utils.filter(req.getParameter("email"));

			if(!db.hasUsername(username)) {
				res.setContentType("text/html;");
				res.getWriter().println("<center><p><h1>User Error</h1><br>User name "+username+" doesn't exists. Press <b>Back</b> button to return.</center>");
				res.getWriter().close();

			} else {
				try {
					// The email check compares case-insensitively with the address stored for the
					// account; a missing email fails it and ends in the General Error page.
					String password=db.getSQLPassword(username);
					// the password goes only to the address that the account was registered with
					if(email==null || !email.equalsIgnoreCase(db.getSQLStudentInfo(username,"email")))
						throw new Exception("The email address is not the one registered for "+username);

					// One Properties object carries both the message fields read by sendMail and
					// the mail.smtp.* keys used for the mail session.
					Properties p=new Properties();
					p.setProperty("from",contact);
					p.setProperty("to",email);
					p.setProperty("subject","slidetutor account password");
					p.setProperty("content",password);
					p.setProperty("mail.smtp.host",smtp);
					p.setProperty("mail.smtp.auth","false");
					p.setProperty("mail.smtp.starttls.enable","true");		
					sendMail(p);
				} catch (SQLException ex) {
					res.setContentType("text/html;");
					res.getWriter().println("<center><p><h1>Database Error</h1><br>"+ex.getMessage()+"</center>");
					res.getWriter().close();

				} catch (Exception ex) {
					res.setContentType("text/html;");
					res.getWriter().println("<center><p><h1>General Error</h1><br>"+ex.getMessage()+"</center>");
					res.getWriter().close();
				}

				// Runs after the try on every path; when a catch has already closed the writer,
				// PrintWriter discards this output, so the client sees only the error page.
				res.setContentType("text/html;");
				res.getWriter().println("<center><p><h1>Thank You</h1><br>Password has been sent to <b>"+email+"</b></center>");
				res.getWriter().close();
			}
		}
		else if(action.equals("send-feedback")) {

			String firstName=Utils.filter(req.getParameter("first_name"));
			String lastName=Utils.filter(req.getParameter("last_name"));
			String email=Utils.filter(req.getParameter("email"));
			String position=Utils.filter(req.getParameter("position"));
			String subject=Utils.filter(req.getParameter("subject"));
			String text=Utils.filter(req.getParameter("text"));
			
			StringBuffer content=new StringBuffer();	
			
			// Builds a plain-text body, e.g. "Name:  Ann Lee", "Email: ...", "Position: ...",
			// "Subject:  ...", then two blank lines and the text.
			content.append("Name:  "+firstName+" "+lastName+"\n");
			content.append("Email: "+email+"\n");
			content.append("Position: "+position+"\n");
			content.append("Subject:  "+subject+"\n\n\n"); 
			content.append(text);

			try {
				Properties p=new Properties();
				// The sender address is whatever the user typed, and the message goes to the
				// configured contact.
				p.setProperty("from",email);
				p.setProperty("to",contact);
				p.setProperty("subject","FEEDBACK: "+subject);
				p.setProperty("content",""+content);
				p.setProperty("mail.smtp.host",smtp);
				p.setProperty("mail.smtp.auth","false");
				p.setProperty("mail.smtp.starttls.enable","true");		
				sendMail(p);

			} catch (Exception ex) {
				ex.printStackTrace();
				res.setContentType("text/html;");
				res.getWriter().println("<body bgcolor=white><center><p><h1>General Error</h1><br>"+ex.getMessage()+"</center></body>");
				res.getWriter().close();
			}

			res.setContentType("text/html;");
			res.getWriter().println("<body bgcolor=white><center><p><h1>Thank You</h1><br>Your feedback is very important to us!</center></body>");
			res.getWriter().close();
		}

		if(dispatch!=null && dispatch.length() >0) {
			RequestDispatcher dispatcher=req.getRequestDispatcher(dispatch);
			dispatcher.forward(req,res);
		} 
		else if(tosend!=null)
		{
	    	// tosend is written with Java serialization, so only a Java client reading an
	    	// ObjectInputStream can decode this reply.
	    	ObjectOutputStream out=new ObjectOutputStream(res.getOutputStream());
	    	out.writeObject(tosend);
	    	out.flush();
	    	out.close();
	    	tosend=null;
		}
	}
	public void sendMail(Properties p) throws Exception {

		String sender=p.getProperty("from");
		String recipient=p.getProperty("to");
		String subject=p.getProperty("subject");
		String text=p.getProperty("content");

		// getDefaultInstance returns the JVM-wide default session, created from the properties of
		// the first call; later calls get that same session, so its mail.smtp.* settings come from
		// the first message sent.
		Session session=Session.getDefaultInstance(p,null);

		Message msg=new MimeMessage(session);
		msg.setFrom(new InternetAddress(sender));

		// parse accepts a comma-separated list, so one to value can name several recipients.
		InternetAddress[] addresses = InternetAddress.parse(recipient);
		msg.setRecipients(Message.RecipientType.TO,addresses);

		msg.setSubject(subject);
		msg.setSentDate(new Date());
		msg.setText(text);

		Transport trans=session.getTransport("smtp");
		// Unless mail.smtp.auth is "true", the transport connects with the session's own settings;
		// otherwise host, user and password are read from the session properties.
		if(!new Boolean(p.getProperty("mail.smtp.auth","false")).booleanValue()) {
			trans.connect();
		} else {
			trans.connect(session.getProperty("mail.smtp.host"),session.getProperty("mail.smtp.user"),session.getProperty("mail.smtp.password"));
		}	

		// The transport is closed in finally, so a failed send still releases the connection
		// before the exception reaches the caller.
		try {
			msg.saveChanges();
			trans.sendMessage(msg,msg.getAllRecipients());
		} finally {
			trans.close();
		}

	}

}
