/*
 * Produces the HTML page for a SPARQL web form and writes it to the given writer. sparqlquery
 * first decides which query and data text to show, loading example files from
 * RDFServlet.examplefiles when a new selection was made. It then builds the example menus from
 * that directory, adds prefix declarations the query uses, and fills the form template through
 * RDFServlet. The chosen ids are echoed in hidden fields, so the next call can tell a changed
 * selection from an unchanged one whose text the user may have edited. When evaluation is
 * requested, the query goes to a JenaModelWrapper built on the data text, and printResult renders
 * its result as HTML.
 */
package org.selvarix.util;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.query.ResultSetRewindable;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RDFFrontend {
	/**
	 * Reasoner used whenever the reasoning flag is set; no code here changes it.
	 */
	private static String reasonerAddress = "PELLET";

	/**
	 * show puts the query into the form, eval runs it, and showN3 opens the data field; the
	 * previous ids echo the hidden fields this method wrote into the last page.
	 */
	public static void sparqlquery(PrintWriter out, Boolean showN3,
			String n3id, String n3text, String queryid,
			String previousqueryid, String querytext, Boolean show,
			Boolean eval, Boolean reasoning, String previousn3id) {
		String sparqlquerystring = null;
		String reasonerselection;
		// The string closes the reasoner checkbox tag in the form, marking it checked when
		// reasoning was on.
		if (reasoning) {
			reasonerselection = " checked=\"true\"/>";
		} else {
			reasonerselection = "/>";
		}
		System.out
				.println("RdfFrontend.sparqlquery - previousqueryid: "
						+ previousqueryid);
		System.out.println("RdfFrontend.sparqlquery - queryid: " + queryid);
		System.out.println("RdfFrontend.sparqlquery - n3id: " + n3id);
		// init model
		JenaModelWrapper modelwrapper = new JenaModelWrapper(null, reasoning,
				reasonerAddress, "N3", null, true);
		// The wrapper gets no input files; its data comes from the text passed to
		// setModifiedN3Contents further down.
		modelwrapper.setFilesDirectory(RDFServlet.examplefiles);
		if (querytext != null) {
			if (querytext.equals("sparql query")) {
				// that is clearly the unchanged content of the field
			} else {
				// we have real query text
				sparqlquerystring = querytext;
			}
		}
		// load query from prepared selection
		if ((show || eval) && !queryid.equals("None")
				&& (!queryid.equals(previousqueryid) || querytext == null)
				&& isInExampleFiles(queryid)) {
			// An example replaces the query text only when the selection changed or no text was
			// submitted; e.g. queryid a.sparql with previousqueryid a.sparql and non-null text
			// keeps the typed query.
			previousqueryid = queryid;
			System.out
					.println("RDFFrontend.sparqlquery: load query with id "
							+ queryid);
			sparqlquerystring = JenaModelWrapper
					.readFileIntoString(RDFServlet.examplefiles + queryid);
		}
		// Closing the data field forgets the previous id, so reopening it reloads the file.
		if (!showN3) {
			previousn3id = null;
		}
		if (showN3) {
			// 'None-null' is what the menu's first option sends when n3id was null, because
			// 'None-' + null concatenates to it; then the first input file found in the query via
			// getFirstInputFile is used.
			if (((n3id == null) || ("None-null".equals(n3id)))
					&& (sparqlquerystring != null)) {
				n3id = JenaModelWrapper.getFirstInputFile(sparqlquerystring);
				System.out.println("RDFFrontend.sparqlquery set n3id to "
						+ n3id);
			}
			// a FROM file, here or from RDFServlet, is named without its "file:"
			if ((n3id != null) && (n3id.contains("file:"))) {
				// Only the text after the first colon is kept, e.g. 'file:data.n3' becomes
				// 'data.n3'.
				n3id = n3id.substring(n3id.indexOf(':') + 1);
			}
			// Data is reloaded under the same changed-or-empty rule as the query; http and https
			// ids are read directly, other ids only when they resolve inside the examples
			// directory.
			if ((n3id != null) && (!"None-null".equals(n3id))
					&& ((!n3id.equals(previousn3id)) || n3text == null)
					&& (n3id.startsWith("http:") || n3id.startsWith("https:") || isInExampleFiles(n3id))) {
				previousn3id = n3id;
				System.out.println("RDFFrontend: read n3 file from " + n3id);
				String filename = n3id;
				if (!n3id.startsWith("http:") && !n3id.startsWith("https:")) {
					filename = RDFServlet.examplefiles + filename;
				}
				n3text = JenaModelWrapper.readFileIntoString(filename);
				System.out.println("RDFFrontend.sparqlquery loaded n3text: "
						+ n3id + "\n" + n3text);
			}
			// With no data id and no query, or a 'reset' query, a minimal N3 document holding one
			// owl:Thing is offered as a starting point.
			if ((n3id == null)
					&& (sparqlquerystring == null || "reset"
							.equals(sparqlquerystring))) {
				n3text = "@prefix : <foo://bla/names#>. \n"
						+ "@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> . \n"
						+ "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> . \n"
						+ "@prefix owl: <http://www.w3.org/2002/07/owl#> . \n"
						+ ":x a owl:Thing .";
				System.out.println("RDFFrontend.sparqlquery init basic n3pattern");
			}
		}
		// The wrapper receives the selected id unless it is the 'None-null' placeholder.
		if ((n3id != null) && (!"None-null".equals(n3id))) {
			modelwrapper.setModifiedN3File(n3id);
		}
		modelwrapper.setModifiedN3Contents(n3text);

		// create html code for printing a file- or html-container-selection
		String datachoicesmenu = null;

		if (showN3) {
			datachoicesmenu = "<input type='hidden' name='previousn3id' value='"
					+ escapeHtml(previousn3id) + "'/>"
					+ "<div align='left'>\nExample Inputs:\n<select name='n3exampleid'>\n<option value='None-"
					+ escapeHtml(n3id) + "'>Select Example Input</option>";
			// Only .n3 and .rdf files are listed, sorted by name; File.list returns null for a
			// missing directory, so the examples directory must exist.
			File f = new File(RDFServlet.examplefiles);
			String[] c = f.list();
			List<String> l = new LinkedList<String>();
			for (int i = 0; i < c.length; i++) {
				if (c[i].endsWith(".n3") || c[i].endsWith(".rdf")) {
					l.add(c[i]);
				}
			}
			Collections.sort(l);
			for (String st : l) {
				datachoicesmenu += "\n<option value='" + st + "'";
				// The file matching the current data id is preselected.
				if ((n3id != null) && (n3id.equals(st))) {
					datachoicesmenu += " selected='selected'";
				}
				datachoicesmenu += ">" + st + "</option>";
			}
			datachoicesmenu += "\n<input type='submit' name='action' value='Get Data Example'/></select>"
					+ "<input type=\"submit\" name=\"action\" value=\"close data input field\"/>";

		}

		String n3part = null;
		String n3contents = "";
		if (n3text != null) {
			n3contents = n3text;
		}
		// When the field is closed, only an expand button is rendered and the data text is not
		// sent back.
		if (!showN3) {
			n3part = "<input type=\"submit\" name=\"action\" value=\"expand data input field\"/>";
		} else {
			n3part = datachoicesmenu
					+ "<TABLE width=\"80%\" border=\"0\"> <TR>"
					+ "<TD><textarea name=\"n3text\" rows=\"18\" cols=\"100\">"
					+ escapeHtml(n3contents) + "</textarea></TD></TR></TABLE>";
		}

		// previousqueryid already holds queryid here if an example was loaded above.
		String sparqlchoicesmenu = "<input type='hidden' name='previousqueryid' value='"
				+ escapeHtml(previousqueryid) + "'/>"
				+ "<div align='left'>\nExample Queries:\n<select name='sparqlexampleid'>\n<option value='None'>Select Example Query</option>";
		// Lists .sparql files only; menu labels drop the extension while option values keep the
		// full file name.
		File f = new File(RDFServlet.examplefiles);
		String[] c = f.list();
		List<String> l = new LinkedList<String>();
		for (int i = 0; i < c.length; i++) {
			if (c[i].endsWith(".sparql")) {
				l.add(c[i]);
			}
		}
		Collections.sort(l);
		for (String st : l) {
			sparqlchoicesmenu += "\n<option value='" + st + "'";
			if (queryid != null) {
				if (queryid.equals(st)) {
					sparqlchoicesmenu += " selected='selected'";
				}
			}
			sparqlchoicesmenu += ">" + st.replace(".sparql", "") + "</option>";
		}
		sparqlchoicesmenu += "\n&nbsp;&nbsp;<input type='submit' name='action' value='Get Query'/>"
				+ "\n<input type='submit' name='action' value='Get Query and Data'/></select>";

		// add several default prefixes to the sparql query, for convenience
		if (sparqlquerystring != null) {
			// Each default prefix is prepended when its name appears after a space and no
			// lowercase 'prefix name:' declaration exists; prepending in this order leaves xsd on
			// top. E.g. 'select * where {?x rdf:type ?y}' gains only the rdf line.
			Pattern p = Pattern.compile("prefix \\s*rdf:");
			Matcher m = p.matcher(sparqlquerystring);
			if (sparqlquerystring.contains(" rdf:") && !m.find()) {
				sparqlquerystring = "prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"
						+ sparqlquerystring;
			}
			p = Pattern.compile("prefix \\s*rdfs:");
			m = p.matcher(sparqlquerystring);
			if (sparqlquerystring.contains(" rdfs:") && !m.find()) {
				sparqlquerystring = "prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n"
						+ sparqlquerystring;
			}
			p = Pattern.compile("prefix \\s*owl:");
			m = p.matcher(sparqlquerystring);
			if (sparqlquerystring.contains(" owl:") && !m.find()) {
				sparqlquerystring = "prefix owl: <http://www.w3.org/2002/07/owl#>\n"
						+ sparqlquerystring;
			}
			p = Pattern.compile("prefix \\s*xs:");
			m = p.matcher(sparqlquerystring);
			if (sparqlquerystring.contains(" xs:") && !m.find()) {
				sparqlquerystring = "prefix xs: <http://www.w3.org/2001/XMLSchema#>\n"
						+ sparqlquerystring;
			}
			p = Pattern.compile("prefix \\s*xsd:");
			m = p.matcher(sparqlquerystring);
			if (sparqlquerystring.contains(" xsd:") && !m.find()) {
				sparqlquerystring = "prefix xsd: <http://www.w3.org/2001/XMLSchema#>\n"
						+ sparqlquerystring;
			}
		}
		// create the response page
		StringBuffer htmlcontent = new StringBuffer(RDFServlet
				.createDocumentHeader("SPARQL Query"));
		// insert current n3data console
		List<String[]> replacements = new ArrayList<String[]>();
		// Each pair holds a marker string and the text given to createHtml for it.
		replacements.add(new String[] { RDFServlet.N3SelectionTag, n3part });
		replacements.add(new String[] { RDFServlet.ExampleSelectionTag,
				sparqlchoicesmenu });
		replacements.add(new String[] { RDFServlet.ReasonerSelectionTag,
				reasonerselection });
		// With show, the default field text 'sparql query' is paired with the escaped query;
		// otherwise it is paired with empty text only for a null or 'reset' query.
		if (show) {
			replacements.add(new String[] { "sparql query", escapeHtml(sparqlquerystring) });
		} else {
			if ((sparqlquerystring == null) || ("reset".equals(sparqlquerystring))) {
				replacements.add(new String[] { "sparql query", "" });
			}
		}

		htmlcontent.append(RDFServlet.createHtml(
				RDFServlet.sparqlformfilename, replacements));
		// Evaluation runs after the form is built, so results follow it on the page; a null result
		// from the wrapper is reported as an invalid query.
		if (eval) {
			if (reasoning) {
				System.out.println("RDFFrontend.sparqlquery: Reasoner activated");
			} else {
				System.out.println("RDFFrontend.sparqlquery: Reasoner not activated");
			}
			// send query to the model wrapper
			Object result = modelwrapper.executeSPARQLQuery(sparqlquerystring);
			// format the result
			if (result != null) {
				htmlcontent.append(printResult(result));
			} else {
				htmlcontent.append("This was not a valid query.");
			}
		}
		htmlcontent.append(RDFServlet.createDocumentFooter());
		out.println(htmlcontent);
	}

	// checks that a name appended to the examples directory stays inside it
	private static boolean isInExampleFiles(String name) {
		// Both paths are canonicalised, so '..' and symbolic links resolve, and a separator is
		// appended so base /srv/ex rejects /srv/ex2/a. E.g. name '../x.n3' yields /srv/x.n3,
		// outside the prefix, so the result is false; canonicalisation errors also give false.
		try {
			String base = new File(RDFServlet.examplefiles)
					.getCanonicalPath();
			String target = new File(RDFServlet.examplefiles + name)
					.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	// escapes text for use in html content and quoted attribute values
	private static String escapeHtml(String text) {
		// null passes through, so the later string concatenation renders it as 'null'.
		if (text == null) {
			return null;
		}
		// The ampersand is replaced first so the entities added after it are not escaped twice.
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	/**
	 * return query-result as html
	 */
	public static String printResult(Object result) {
		boolean error = false;
		String errMsg = null;
		int resultcount = 0;
		StringBuffer s = new StringBuffer();
		if (result instanceof String) {
			s.append(result);
		} else if (result instanceof ResultSet) {
			// A rewindable copy lets the rows be counted and then read again after reset.
			ResultSetRewindable copyOfResultSet = ResultSetFactory
					.copyResults((ResultSet) result);
			int numberOfResults = ResultSetFormatter.toList(copyOfResultSet)
					.size();
			s.append("<h3>Results:  " + numberOfResults + "</h3>");
			copyOfResultSet.reset();
			// we need the vars to be able to print the header
			s.append("<table border=\"1\"><tr>");
			for (String var : copyOfResultSet.getResultVars()) {
				s.append("<th>" + var + "</th>");
			}
			s.append("</tr>");
			// result is empty
			if (!copyOfResultSet.hasNext()) {
				System.out.println("leer");
			}
			// Blank nodes get labels in first-seen order across all rows; e.g. the same node in
			// rows 1 and 3 shows _:b0 both times, and the next new node gets _:b1.
			HashMap<RDFNode, Integer> blanknodes = new HashMap<RDFNode, Integer>();
			int blanknodecount = 0;
			// show all results
			while (copyOfResultSet.hasNext()) {
				QuerySolution sol = copyOfResultSet.nextSolution();
				// build row
				s.append("<tr>");
				for (String var : copyOfResultSet.getResultVars()) {
					s.append("<td>");
					RDFNode n = sol.get(var);
					// An unbound variable leaves its cell empty; URIs are shown inside escaped
					// angle brackets.
					if (n != null) {
						if (n.isLiteral()) {
							s.append(escapeHtml(n.toString()));
						} else if (n.isURIResource()) {
							s.append("&lt;");
							s.append(escapeHtml(n.toString()));
							s.append("&gt;");
						} else if (n.isAnon()) {
							if (blanknodes.get(n) != null) {
								s.append("_:b" + blanknodes.get(n));
							} else {
								blanknodes.put(n, blanknodecount);
								s.append("_:b" + blanknodecount++);
							}
						}
					}
					s.append("</td>");
				}
				s.append("</tr>");
			}
			s.append("</table>");
		} else if (result instanceof Model) {
			try {
				// The graph is serialised as N3 into UTF-8 bytes and shown preformatted, with
				// angle brackets turned into entities.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				((Model) result).write(baos, "N3");
				s.append("<pre>");
				String res = new String(baos.toByteArray(), StandardCharsets.UTF_8);
				// escape angle brackets for html output
				res = res.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
				s.append(res);
				s.append("</pre>");
			} catch (Exception e) {
				System.out.println("Error writing model");
			}
		} else {
			// Results that are not a String, ResultSet or Model get a placeholder message.
			s.append("no output routine for result type ...");
		}
		if (error) {
			s.append("<br/><br/>");
			s.append("<font color=\"red\">A database error occured: " + errMsg + "</font>");
			s.append("<br/><br/>");
		}
		String s2 = s.toString();
		s2 = s2.replace("$results-QQQ", Integer.toString(resultcount));
		return s2;
	}
}
