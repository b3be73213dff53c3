/*
 * Serves an HTML front end for trying SPARQL queries over RDF data. The constructor registers the
 * XPath math functions, and init resolves the template, form and example paths against the web
 * application's real root and configures log4j from WEB-INF. A GET with no action parameter, or a
 * POST with none, writes the index page, which createHtml builds by substituting tagged
 * placeholders line by line. A POST otherwise reads the example ids, N3 text, query text and
 * reasoning checkbox, then picks a branch by the action button's label, and each branch calls
 * RDFFrontend.sparqlquery with its own mix of flags. The static path fields are set only in init,
 * so page building depends on init having run first.
 */
package org.selvarix.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.selvarix.util.jena.sparql.function.library.XPathMathFunctions;

public class RDFServlet extends HttpServlet
{
  private static Logger logger = 
            Logger.getLogger(RDFServlet.class);

  private static String indexhtmlfile = "index.html";
  /**
   * Absolute path of the index template; it stays null until init runs.
   */
  private static String indexhtmlfilename;

  private static String sparqlformfile = "sparqlformbody.html";
  public static String sparqlformfilename;

  /**
   * Starts as a relative folder name; init overwrites it with the absolute path, so afterwards it
   * equals examplefilenames.
   */
  public static String examplefiles = "examples/";
  public static String examplefilenames;

  private String mysourcebase = "";
  private Boolean showquery = false;
  private Boolean showtree = false;
  
  /**
   * Placeholders matched literally within single template lines by createHtml; a tag split across
   * two lines is never replaced.
   */
  public static String N3SelectionTag     = "<-- AutoReplace with N3 handling -->";
  public static String ExampleSelectionTag     = "<-- AutoReplace with Example Table -->";
  /**
   * This tag includes the leading "/> ", so a replacement substitutes that text as well.
   */
  public static String ReasonerSelectionTag     = "/> <-- AutoReplace with ReasonerChoice -->";
  public static String MessageTag     = "<-- AutoReplace with Message -->";

  /**
   * Registering here makes the math functions available to queries before any request is handled.
   */
  public RDFServlet() 
  {
  // Register my own custom functions
     XPathMathFunctions.register();
  }

  public void init(ServletConfig cfg) throws ServletException
  {
    logger.info("RDF Servlet Initialisation ... ");    
    // File names are appended directly to this root, so they land inside it only when the returned
    // path ends with a separator.
    mysourcebase = cfg.getServletContext().getRealPath("/");
    indexhtmlfilename = cfg.getServletContext().getRealPath("/") +  indexhtmlfile;
    sparqlformfilename = cfg.getServletContext().getRealPath("/") +  sparqlformfile;
    examplefilenames = cfg.getServletContext().getRealPath("/") + examplefiles;
    examplefiles = examplefilenames;
    
    String log4jpath =
    cfg.getServletContext().getRealPath("/") + "WEB-INF"+File.separatorChar+"log4j.properties";
    // log4j is configured only after the first info message, so that message uses whatever
    // configuration was active before.
    PropertyConfigurator.configure(log4jpath);

    logger.info("RDF Servlet Initialisation2 ... "); 
  }

  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException 
  {
    try
    {
     // Must come before the first getParameter call, because the request encoding is ignored once
     // parameters have been read.
     req.setCharacterEncoding("UTF-8");
     String action = req.getParameter("action");
     System.out.println("RDF Servlet doPost action parameter: " + action);    
     
     String n3id       = req.getParameter("n3exampleid");
     String n3text     = req.getParameter("n3text");   
     Boolean showN3    = false;
     
	// N3 is shown when the id is a real one (non-empty and not a "None-" placeholder) or when text
	// was typed; for example, id "None-x" with empty text gives false.
	if (
	    (n3id == null || "".equals(n3id) || n3id.startsWith("None-")) &&
	    (n3text == null || "".equals(n3text))
	   )
	{
	  showN3 = false;
	// No N3 data required
	}
	else
	// show n3 if id or text present
	{
	 showN3 = true;
	}   
     
     String querytext     = req.getParameter("query-text");
     String sparqlexampleid = req.getParameter("sparqlexampleid");
     String previousqueryid = req.getParameter("previousqueryid");
     String previousn3id = req.getParameter("previousn3id");
     
     System.out.println("RDFServlet.doPost - n3id: " + n3id);   
     System.out.println("RDFServlet.doPost - Querytext: " + querytext);   
     
     Boolean reasoning = false;
     // The mere presence of the parameter, with any value, turns reasoning on, as with a checked
     // checkbox.
     String[] reason = req.getParameterValues("reasoning");
     if (reason == null)
     {
       reasoning = false;
     }
     else
     {
        reasoning = true;
     }

     resp.setContentType("text/html");
     resp.setCharacterEncoding("UTF-8");
     PrintWriter out = resp.getWriter();

    // Without an action the index page is written, and the later checks fail because action
    // becomes "default".
    if (action == null)
     {
       action = "default";
       

       String queryhtml = 
           createDocumentHeader("RDF Examples Form")
        + createIndexHtml();
       
       out.println(queryhtml);   
     }    
    
    // Branches are tested in order, and each one sets action to "default", so at most one branch
    // runs per request.
    if
    (action != null && 
     action.equals("Get Data Example"))
    {
     action = "default";    

       // A "None-" placeholder id means no example was chosen, so the query text is searched for
       // an input file, and whatever that returns replaces n3id.
       if (n3id != null && n3id.startsWith("None-"))
       {
        if (querytext != null)
        {
         // check if there is an input file url
         n3id = JenaModelWrapper.getFirstInputFile(querytext);
         
        }
        
       }    
     
     RDFFrontend.sparqlquery(out, true/*show data*/, n3id, null/*n3text*/, 
                             sparqlexampleid,previousqueryid,
                             querytext, true, false, reasoning, previousn3id);     
    
     
    }
    
    // Strips the five-character "None-" prefix for the branches below, e.g. "None-family" becomes
    // "family"; "None-null" is left unchanged. The "Get Data Example" branch above has already
    // seen the prefixed value.
    if (n3id!= null && !"None-null".equals(n3id) && n3id.startsWith("None-")) n3id = n3id.substring(5);
    
    if
    (action != null && 
     action.equals("SPARQL query"))
    {
     action = "default";      
     
     // Opens a fresh form that carries only the previous N3 id; every other argument is null or
     // false.
     RDFFrontend.sparqlquery(out, false/*show data*/, null, null, null,
                             null, null, false, false, false, previousn3id);
       
    }

    if
    (action != null && 
     action.equals("reset SPARQL query"))
    {
     action = "default";      
     
     // The literal "reset" is passed in the query-text position.
     RDFFrontend.sparqlquery(out, showN3, n3id, n3text,
                             null, null, "reset", false, false, false, previousn3id);   
    }

    
    if
    (action != null && 
     action.equals("expand data input field"))
    {
     action = "default";      
     
     // Differs from the close branch below only in the show-data flag.
     RDFFrontend.sparqlquery(out, true/*show data*/, null, null, sparqlexampleid,
                             previousqueryid, querytext, true, false, reasoning, previousn3id);
     
    }
    
    if
    (action != null && 
     action.equals("close data input field"))
    {
     action = "default";      
     
     RDFFrontend.sparqlquery(out, false/*show data*/, null, null, sparqlexampleid,
                             previousqueryid, querytext, true, false, reasoning, previousn3id);
     
    }    
    
    if
    (action != null && 
     action.equals("Get Query"))
    {
     action = "default";      
     
     RDFFrontend.sparqlquery(out, showN3, n3id, n3text,sparqlexampleid,
                             previousqueryid, null, true, false, reasoning, previousn3id);
       
    }
    
    if
    (action != null && 
     action.equals("Get Query and Data"))
    {
     action = "default";      
     
     RDFFrontend.sparqlquery(out, true/*show data*/, null, null, sparqlexampleid,
                             previousqueryid, null, true, false, reasoning, previousn3id);
       
    }
    
    if
    (action != null && 
     action.equals("Get Query"))
    {
     action = "default";      
     
     RDFFrontend.sparqlquery(out, showN3, n3id, n3text,sparqlexampleid,
                             previousqueryid,
                             null, true, false, reasoning, previousn3id);       
    }
    
    if
    (action != null && 
     action.equals("send SPARQL query"))
    {
     // executes the submitted query
     action = "default";      
     
     // This is the only call that passes true as the ninth argument.
     RDFFrontend.sparqlquery(out, showN3, n3id, n3text,sparqlexampleid,
                             previousqueryid,
                             querytext, true, true, reasoning, previousn3id);
    }
    
    } catch (IOException ie)
       {
        // An IOException is logged and swallowed, so the client receives whatever was already
        // written; any other Throwable is wrapped in a ServletException and rethrown.
        logger.error("An IOException occured: ", ie);
        ie.printStackTrace();
       } catch (Throwable t)
	 {
	   logger.error(t.getMessage(), t);
	   t.printStackTrace();

	   throw new ServletException(t);
	 }
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) 
    throws ServletException, IOException
  {
    try
    {
    String action = req.getParameter("action");
    System.out.println("RDF Servlet action parameter: " + action);    
    resp.setContentType("text/html");
    resp.setCharacterEncoding("UTF-8");

    PrintWriter out =  resp.getWriter();
    // A GET that carries any action writes no body.
    if (action == null)
    {
       action = "default";

       String queryhtml = 
           createDocumentHeader("RDF Examples Form")
        + createIndexHtml();
       
       out.println(queryhtml);
    }

	} catch (IOException ie)
	{
	logger.error("An IOException occured: ", ie);
	ie.printStackTrace();
       } catch (Throwable t)
         {
	   logger.error(t.getMessage(), t);
	   t.printStackTrace();
	   throw new ServletException(t);
	 }
  }
    
  private static final long serialVersionUID = 1L;

  // Reading body page and replacing the message tag
  private String createIndexHtml()
  {
   // The message placeholder in the index template is replaced with the fixed text "foo".
   List<String[]> replacements = new ArrayList<String[]>();
   replacements.add(new String [] {MessageTag, "foo"});
    
   return createHtml(indexhtmlfilename, replacements).toString();
  }
  
  // Reading an html page and applying the given tag replacements
  public static StringBuffer createHtml(
   String htmlfilename,
   List<String[]> replacements
   )
  {
    StringBuffer html = new StringBuffer();
    File inputfile = new File(htmlfilename);
    try (FileReader fr = new FileReader(inputfile);
         BufferedReader br = new BufferedReader(fr))
     {
       String buffer;
       while ((buffer = br.readLine()) != null)
       {
        if (replacements != null)
        {
          // Pairs are applied in list order to the same line, so later pairs see the output of
          // earlier ones; a pair with a null replacement is skipped. For example, "a <--
          // AutoReplace with Message --> b" becomes "a foo b".
          for (String [] x : replacements)
          {
           if (buffer.contains(x[0]) && x[1] != null)
           {
             buffer=buffer.replace(x[0], x[1]);
           }
          }
        // readLine drops line terminators, so the template's lines are joined with no separator.
        html.append(buffer);
        }
       }
       // The try-with-resources block closes both readers on return or on an exception.
       return html;
     }
      catch (Exception e)
       {
         e.printStackTrace();
	 // If reading fails, for example because the file is missing, an error page with the exception
	 // text is appended to whatever had already been read.
	 html.append(createDocumentHeader("Error")
		+"<p>" + e.toString() + "</p>" 
		+ createDocumentFooter());
       }
       return html;
  }
  
  public static String createDocumentHeader(String title)
  {
    // Returns the document start through the opening BODY tag; callers append the body and, where
    // needed, createDocumentFooter.
    return
("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2//EN\""
     + "Transitional//EN\">\n"
     + "<HTML>\n"
     + "<HEAD>\n"
     + "<TITLE>" + title + "</TITLE>\n"
     + "</HEAD>\n"
     + "<BODY TEXT=\"#000000\" BGCOLOR=\"#FFFFFF\" "
     + " LINK=\"#0000EE\" VLINK=\"#551A8B\" ALINK=\"#FF0000\" BACKGROUND=\"\">\n"
    );            
  }
  
  public static String createDocumentFooter()
  {
   // Closes BODY and HTML after a link to manual.html.
   return ("<P><a href='manual.html' target='_blank'>Quick Manual</a></P></BODY></HTML>\n" ); 
  }  
}
