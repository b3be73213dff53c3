/*
 * Exercises RDFServlet without a container. init hands the servlet a mocked context whose real
 * path is the source web app folder. request builds a mocked request from name/value pairs and
 * captures the page the servlet writes. The servlet is one static instance, initialised once for
 * the class, so anything it keeps between calls carries from one request to the next; the
 * edited-data test builds on that. The assertions match exact HTML fragments, so markup changes in
 * the servlet show up here first.
 */
package org.selvarix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The web form, driven as the container drives RDFServlet, on the shipped web app. */
public class RDFServletTest {

	static RDFServlet servlet = new RDFServlet();

	@BeforeAll
	static void init() throws Exception {
		ServletContext context = mock(ServletContext.class);
		// Only getRealPath("/") is stubbed, and it returns the web app folder with a trailing
		// separator so that names can be appended to it directly.
		when(context.getRealPath("/")).thenReturn(new File("src/main/webapp").getAbsolutePath() + File.separator);
		ServletConfig config = mock(ServletConfig.class);
		when(config.getServletContext()).thenReturn(context);
		servlet.init(config);
	}

	/** the page that a POST (or with no parameters a GET) answers; name, value, name, value, ... */
	static String request(boolean post, String... parameters) throws Exception {
		// Pairs are taken two at a time, so an odd count throws ArrayIndexOutOfBoundsException; a
		// repeated name keeps its last value.
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < parameters.length; i += 2)
			values.put(parameters[i], parameters[i + 1]);
		HttpServletRequest req = mock(HttpServletRequest.class);
		// Any parameter not passed answers null, as a real request does for a field that was not
		// sent.
		when(req.getParameter(anyString())).thenAnswer(call -> values.get(call.getArgument(0)));
		// The reasoning checkbox is read as a value array. If it is passed with any value it reads
		// as {"on"}, and if it is absent it reads as null.
		when(req.getParameterValues("reasoning"))
				.thenReturn(values.containsKey("reasoning") ? new String[] { "on" } : null);
		HttpServletResponse resp = mock(HttpServletResponse.class);
		StringWriter page = new StringWriter();
		// A PrintWriter over a StringWriter passes each write straight through, so toString sees
		// the page without a flush or close.
		when(resp.getWriter()).thenReturn(new PrintWriter(page));
		if (post)
			servlet.doPost(req, resp);
		else
			servlet.doGet(req, resp);
		return page.toString();
	}

	static String example(String name) {
		// Reads an example file from the servlet's own examples folder, so expected texts follow
		// the file's content.
		return JenaModelWrapper.readFileIntoString(RDFServlet.examplefiles + name);
	}

	@Test
	void startPageOffersTheQueryForm() throws Exception {
		String page = request(false);
		assertTrue(page.contains("<FORM method=\"post\" action=\"RDFServlet\">"), page);
		assertTrue(page.contains("value=\"SPARQL query\""), page);
	}

	@Test
	void queryFormListsTheExampleQueries() throws Exception {
		String page = request(true, "action", "SPARQL query");
		assertTrue(page.contains("<option value='animals-select.sparql'>animals-select</option>"), page);
		assertTrue(page.contains("<textarea name=\"query-text\" rows=\"15\" cols=\"100\"></textarea>"), page);
	}

	@Test
	void getQueryFillsTheQueryField() throws Exception {
		String page = request(true, "action", "Get Query", "sparqlexampleid", "animals-ask.sparql",
				"previousqueryid", "null", "query-text", "sparql query");
		// The textarea holds the query with angle brackets escaped as entities, so the file text
		// is escaped the same way before matching.
		assertTrue(page.contains("cols=\"100\">" + example("animals-ask.sparql").replace("<", "&lt;").replace(">", "&gt;")
				+ "</textarea>"), page);
	}

	@Test
	void getDataExampleShowsTheData() throws Exception {
		// with no example chosen, the data that the query names
		String page = request(true, "action", "Get Data Example", "n3exampleid", "None-null", "sparqlexampleid", "None",
				"query-text", example("people-construct.sparql"));
		// The data comes back as RDF/XML whose tags are escaped for display.
		assertTrue(page.contains("&lt;foaf:name&gt;Alice&lt;/foaf:name&gt;"), page);
		page = request(true, "action", "Get Data Example", "n3exampleid", "animals.n3",
				"sparqlexampleid", "None", "query-text", "sparql query");
		assertTrue(page.contains("<textarea name=\"n3text\" rows=\"18\" cols=\"100\">@prefix : &lt;"), page);
		assertTrue(page.contains(":rex a :Dog ; :weight 16.0 ."), page);
		// getFirstInputFile takes the address out of a FROM clause, here one that starts on a new
		// line.
		assertEquals("https://example.org/a.n3", JenaModelWrapper.getFirstInputFile("\nFROM <https://example.org/a.n3>"));
	}

	@Test
	void dataEditedByOneUserStaysWhenAnotherLoadsOtherData() throws Exception {
		String page = request(true, "action", "Get Data Example", "n3exampleid", "animals.n3",
				"sparqlexampleid", "None", "query-text", "sparql query");
		// The hidden field records which example fills the data field; the later request sends it
		// back as previousn3id.
		assertTrue(page.contains("<input type='hidden' name='previousn3id' value='animals.n3'/>"), page);
		// Loading other data in between must not replace the typed text: the query that follows
		// runs on it and gives one row.
		request(true, "action", "Get Data Example", "n3exampleid", "people.rdf", "sparqlexampleid", "None",
				"query-text", "sparql query");
		page = request(true, "action", "send SPARQL query", "n3exampleid", "animals.n3", "previousn3id", "animals.n3",
				"n3text", "@prefix : <http://example.org/#> .\n:rex a :Dog .", "sparqlexampleid", "None",
				"previousqueryid", "null", "query-text", "SELECT ?s WHERE { ?s a <http://example.org/#Dog> }");
		assertTrue(page.contains("<h3>Results:  1</h3>"), page);
	}

	@Test
	void sendQueryGivesTheResultsAndWithReasoningTheInferredRows() throws Exception {
		String query = example("animals-select.sparql");
		// Without the reasoning box the query returns 0 rows; with it, the same query returns 2,
		// rex among them.
		assertTrue(request(true, "action", "send SPARQL query", "sparqlexampleid", "animals-select.sparql",
				"previousqueryid", "animals-select.sparql", "query-text", query).contains("<h3>Results:  0</h3>"));
		String page = request(true, "action", "send SPARQL query", "sparqlexampleid", "animals-select.sparql",
				"previousqueryid", "animals-select.sparql", "query-text", query, "reasoning", "on");
		assertTrue(page.contains("<h3>Results:  2</h3>"), page);
		assertTrue(page.contains("<td>&lt;http://selvarix.org/examples/animals#rex&gt;</td>"), page);
		// FROM on the line of SELECT
		page = request(true, "action", "send SPARQL query", "sparqlexampleid", "None", "previousqueryid", "null",
				"query-text", query.replace("?animal\nFROM", "?animal FROM"), "reasoning", "on");
		// Moving FROM onto the SELECT line must still find the data and give the same 2 rows.
		assertTrue(page.contains("<h3>Results:  2</h3>"), page);
	}

	/** the page for a query with no FROM line on the data typed into the data field */
	static String sendOnTypedData(String query) throws Exception {
		// With "None-null" as the data id and "null" as the previous query id, no example is
		// chosen, so the query runs on the n3text field.
		return request(true, "action", "send SPARQL query", "sparqlexampleid", "None", "previousqueryid", "null",
				"n3exampleid", "None-null", "n3text", "@prefix : <http://example.org/#> .\n:rex a :Dog .",
				"query-text", query);
	}

	@Test
	void queryWithNoFromRunsOnTheTypedData() throws Exception {
		String page = sendOnTypedData("SELECT ?s WHERE { ?s a <http://example.org/#Dog> }");
		assertTrue(page.contains("<h3>Results:  1</h3>") && page.contains("<td>&lt;http://example.org/#rex&gt;</td>"), page);
		assertTrue(sendOnTypedData("ASK { ?s a <http://example.org/#Dog> }").contains("Answer: True."));
		page = sendOnTypedData("CONSTRUCT { ?s a <http://example.org/#Pet> } WHERE { ?s a <http://example.org/#Dog> }");
		// The CONSTRUCT answer is shown as text that uses the prefix of the typed data.
		assertTrue(page.contains(":rex  a       :Pet ."), page);
	}
}
