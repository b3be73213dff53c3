package org.selvarix.util;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryException;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.rdf.model.InfModel;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.reasoner.Reasoner;
import com.hp.hpl.jena.reasoner.ReasonerRegistry;
import com.hp.hpl.jena.reasoner.ValidityReport;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.mindswap.pellet.KnowledgeBase;
import org.mindswap.pellet.jena.PelletInfGraph;
import org.mindswap.pellet.jena.PelletReasonerFactory;

/**
 * 
 * Basic class for reading/writing and processing models and queries.
 *
 */

public class JenaModelWrapper {

	private Vector<String> inputFiles = null;
	String outputFile = null;
	
	static String ruleFile = "<none>";
	private String filesDirectory = "";
	
	boolean inferenceSupport = false;
	boolean asWebService = false;
	
	String modifiedDataFilename = null;
	String modifiedDataContents = null;
	
	String reasonerAddress = "INTERNAL";
	
	Model model;
	
	static Logger logger = Logger.getLogger("org.selvarix.util.ParseRDF");

	static String prettyPrint = "PLAIN";

	static String packageFormat = "JAR";
	static String commentString = "#";
	
	static boolean classtree = false;
		
	/**
	 * @uml.property  name="inputLanguage" defaultValue="null"
	 */
	private String inputLanguage = null;
	/**
	 * @uml.property  name="outputLanguage" defaultValue="N3"
	 */
	private String outputLanguage = "N3";		
	
	/* ========== known values for variables ====================*/

	static final String[] knownInputLanguages = {
		"RDF/XML",
		"RDF/XML-ABBREV",
		"N-TRIPLE",
		"N3",
		"TURTLE"};

	static final String[] knownOutputLanguages = {
		"RDF/XML",
		"RDF/XML-ABBREV",
		"N-TRIPLE",
		"N3-PLAIN",
		"N3-PP",
		"N3-TRIPLE",
		"N3",
		"TURTLE"};

	static final String[] allowedOutputFormatters = {
		"PLAIN",
		"XML",
		"RDF"};
	
	/* ========== General methods ============================*/
	/**
	 * Creates the wrapper and, unless used as a web service, prepares the model.
	 * @param inputfiles
	 * @param inferenceSupport
	 * @param reasoneraddress
	 * @param outputlanguage 
	 * @param outputfile
	 * @param asWebService 
	 */
	public JenaModelWrapper(Vector<String> inputfiles, boolean inferenceSupport, String reasoneraddress,
			String outputlanguage, String outputfile, boolean asWebService) {
		this.inferenceSupport = inferenceSupport;
		this.outputLanguage = outputlanguage;
		this.inputFiles = inputfiles;
		this.outputFile = outputfile;
		this.reasonerAddress = reasoneraddress;
		this.asWebService = asWebService;
		if (!asWebService)
			prepareModel(reasoneraddress, inputLanguage);
	}

	
	public void setFilesDirectory(String filesdir) {
		this.filesDirectory = filesdir;
	}
	
	/**
	 * we need to hold a filename for a n3-file that
	 * has been modified. This file is skipped when the model
	 * is prepared; its modified contents are loaded instead.
	 */
	public void setModifiedN3File(String filename) {
		this.modifiedDataFilename = filename;
	}

	
	/**
	 * if a User modifies some of the data online, we need to hold
	 * this data in a string.
	 */
	public void setModifiedN3Contents(String text) {
		this.modifiedDataContents = text;
	}
	
	/**
	 * Read filenames and load them into a model.
	 * If no files are given, an empty model is created that
	 * can then be used as a query target with the FROM-clause.
	 * 
	 */
	public void prepareModel(String reasonerAddress, String inputlanguage) {
		// and now reread the model ....
		logger.debug("### Prepare the Model");
		model = ModelFactory.createDefaultModel();
		
		if (inputFiles != null && !inputFiles.isEmpty()) {
			// read all the filenames //
			for (int i = 0; i < inputFiles.size(); i++) {
				String filename= inputFiles.get(i);
				if (modifiedDataFilename == null || 
						!(modifiedDataFilename.equals(filename.substring(filename.indexOf(':')+1))
						|| modifiedDataFilename.equals(filename)) ) {
					// the modified file itself is skipped, its
					// contents are loaded from modifiedDataContents below
					if (asWebService && filename.contains("file:")) {
						// in case of use as webservice
						// the filenames are relative
						// we need to distinguish between external files (http) and internal (file:)
						String resolved = resolveInFilesDirectory(filename.substring(filename.indexOf(':')+1));
						if (resolved == null) {
							System.out.println("ModelWrapper.prepareModel: file outside files directory, skipped: " +filename);
							continue;
						}
						filename = "file:"+resolved;
					}
					System.out.println("ModelWrapper.prepareModel: load file " +filename);
					Model read = readFileIntoModel(filename, inputlanguage);
					if (read != null)
						model.add(read);
				}
			}
		} 
		if (modifiedDataContents != null && !"".equals(modifiedDataContents)) {
			System.out.println("ModelWrapper.prepareModel: load modified DataContents ");
			readStringIntoModel(modifiedDataFilename, modifiedDataContents);
		}
		
		if (inferenceSupport) {
			logger.debug("### Inference support");
			System.out.print("Building Model with inference support. ");
			if (reasonerAddress.toUpperCase().equals("INTERNAL")) {
				// built in reasoner
				System.out.println("Using built-in reasoner.");
				Reasoner reasoner = ReasonerRegistry.getOWLReasoner();
				InfModel infmodel =	ModelFactory.createInfModel(reasoner, model);
				model = infmodel;
			} else if (reasonerAddress.toUpperCase().equals("PELLET")) {
				addPelletToModel();
			} else if (reasonerAddress.toUpperCase().equals("FW") || 
					   reasonerAddress.toUpperCase().equals("BW")) {
				// for the jena built in ruleengine, the rule definitions
				// are read from ruleFile
				System.out.println("Using built in ruleengine ["+reasonerAddress+"].");
				JenaRules jenarules = new JenaRules();
				InfModel infmodel =	jenarules.createRuleReasoner(ruleFile, reasonerAddress, model);
				
				if (infmodel == null) {
					System.out.println("Couldn't Build the model with internal ruleengine support. Exit.");
					logger.debug("Couldn't build infmodel with ruleenginesupport.");
					System.exit(1);
				}
				model = infmodel;
			} else { 
				// any other sensible possibilities?
				model = null;
			}
		}		
	}
	
	/**
	 * Prefixes a relative name with the files directory and returns it,
	 * or null if the resulting file does not lie within that directory.
	 */
	private String resolveInFilesDirectory(String name) {
		try {
			File base = new File(filesDirectory.isEmpty() ? "." : filesDirectory).getCanonicalFile();
			File target = new File(filesDirectory + name).getCanonicalFile();
			if (target.toPath().startsWith(base.toPath()) && !target.equals(base))
				return filesDirectory + name;
		} catch (IOException e) {
			System.out.println("Error resolving file: "+name+"\n"+e.toString());
		}
		return null;
	}
	
	public void addPelletToModel() {
		// check for inference support is done by checking for
		// the URI of the pellet-Reasoner (null for no inference).
		// Thus we won't have the option to handle rules any other
		// way? What happens to the inference-support when we
		// choose to use pellet *and* support for rules?
		
		System.out.println(" Using Pellet-Plugin.");
		inferenceSupport = true;   //? necessary ?
		OntModel pelletmodel = ModelFactory.createOntologyModel( PelletReasonerFactory.THE_SPEC );
		pelletmodel.add(model);
		pelletmodel.prepare();	// compute the deductive closure
		model = pelletmodel; // the model with inferred statements
	}
	
	public void outputModel (String outputLanguage) {
		if (outputFile.equals("STDOUT"))
			model.write(System.out, outputLanguage);
		else {
			try (FileWriter writer = new FileWriter(outputFile)) {
				System.out.println("Writing Model in "+ outputLanguage +" ...\n");
				model.write(writer, outputLanguage);
			} catch (Exception e) {
				System.out.println("Error writing model to "+outputFile+":");
				System.out.println(e.toString());
			}
		}
		System.out.println("Finished output of Model.");
	}


	public void printClassTree() {
		// we need to use pellet for the class tree
		if (!inferenceSupport) {
			System.out.println("No reasoner specified, using pellet as default for ClassTree ...");
			addPelletToModel();
		}
		System.out.println("\n------------- Class Tree ---------------");
		KnowledgeBase kb = ((PelletInfGraph)model.getGraph()).getKB();
		kb.realize();
		kb.printClassTree();
		System.out.println("----------------------------------------\n");
	}
	
	public void validateModel() {
		if (!inferenceSupport) {
			System.out.println("No reasoner specified, using pellet as default for ClassTree ...");
			addPelletToModel();
		}
		
		ValidityReport report = ((InfModel)model).validate();
		if (!report.isValid()) {
			System.out.println("Model is not valid: ");
			for (Iterator it = report.getReports(); it.hasNext(); ) {
				ValidityReport.Report r = (ValidityReport.Report) it.next();
				System.out.println(r.getDescription());
			}
		} else		
			System.out.println("Model is valid.");
	}

	
	/* ========== Utility methods ============================*/
	
	/**
	 * Check if a given language is a known inputLanguage.
	 * @param givenLanguage
	 * @return true if known
	 */
	public static boolean checkInputLanguage(String givenLanguage) {
		return checkLanguage(givenLanguage, knownInputLanguages);		
	}

	/**
	 * Check if a given language is a known outputLanguage.
	 * @param givenLanguage
	 * @return true if known
	 */
	public static boolean checkOutputLanguage(String givenLanguage) {
		return checkLanguage(givenLanguage, knownOutputLanguages);
	}
	
	/**
	 * Check if a given formatter is an allowed output formatter.
	 * @param givenLanguage
	 * @return true if allowed
	 */
	public static boolean checkOutputFormatter(String givenLanguage) {
		return checkLanguage(givenLanguage, allowedOutputFormatters);
	}	
	
	/**
	 * Private method. Does the actual check .
	 * @param givenLanguage
	 * @param knownLanguages 
	 * @return true if givenLanguage is one of knownLanguages (ignoring case)
	 */
	private static boolean checkLanguage(String givenLanguage, String[] knownLanguages) {
		// compare case insensitive:
		givenLanguage = givenLanguage.toUpperCase();
		boolean formatKnown = false;
		for (int i = 0; i < knownLanguages.length; i++) {
			if (givenLanguage.equals(knownLanguages[i].toUpperCase()))
				formatKnown = true;
		}
		return formatKnown;
	}

	
	/* ============== Methods for Model reading =================*/
		
	/**
	 * Read inputFilename into model.
	 * The language may be given or is guessed
	 * from the content of the file
	 * 
	 * @param inputFileName
	 */
	private Model readFileIntoModel(String inputFileName, String inputlanguage) {
		String language = inputlanguage;
		
		if (inputFileName.equals("<none>"))
			return model;
		
		logger.debug("### Read Model from File");
		
		try {
			
			if (language == null) {
				if (inputFileName.startsWith("file:")) {
					BufferedReader br = new BufferedReader(
							new FileReader(inputFileName.substring("file:".length())));
					language = guessLanguage(br);
					br.close();
				} else if (inputFileName.startsWith("http")) {
					BufferedReader br = getHTTPReaderWithNegotiation(inputFileName);
					language = guessLanguage(br);
					br.close();
				} else { // FIXME to be tested with any protocol
					System.out.println("Protocol not supported. Cannot guess language.");
				}
			}
			language = language.toUpperCase();
	
			// FIXME  shouldn't that be impossible?
			if (!checkLanguage(language, knownInputLanguages)) {
				System.out.println("Unknown Input-Language "+ language +
						". Known are:\n" +
						ParseRDF.arrayToString(knownInputLanguages, " "));
				System.exit(1);
			}


			System.out.println("ModelWrapper.ReadFileIntoModel from File/URL " +inputFileName);
			if (inputFileName.startsWith("file:"))
			model.read(inputFileName, language);
			else if (inputFileName.startsWith("http")) {
				BufferedReader br = getHTTPReaderWithNegotiation(inputFileName);
				model.read(br, inputFileName, language);
				br.close();
			}
		}
		catch (Exception e) {
			System.out.println("Error accessing file: "+inputFileName+"\n"+e.toString());
			e.printStackTrace();
			return null;
		}
		return model;
	}


	/**
	 * Opens a reader on the given http-url, asking for rdf content.
	 * @param inputFileName
	 * @return the reader, or null on error
	 */
	private static BufferedReader getHTTPReaderWithNegotiation(String inputFileName) {
		try {
			BufferedReader in = null;
			URL inputURL = new URL(inputFileName);
			HttpURLConnection con = (HttpURLConnection)inputURL.openConnection();
			con.setRequestMethod("GET");
			// We force rdf negotiation:
			con.setRequestProperty("Accept",
					"application/rdf+xml, text/rdf;q=0.6, text/n3;q=0.3, text/rdf+n3;q=0.3, application/rdf+n3;q=0.3");

			con.connect();

			in = new BufferedReader(
					new InputStreamReader(con.getInputStream(), "UTF-8"));
			return in;			
		} 
		catch (Exception e) {
			System.out.println("Error accessing file: "+inputFileName+"\n"+e.toString());
			e.printStackTrace();
			return null;
		}
	}

	private Model readStringIntoModel(String filename, String inputString) {
		// FIXME should use a more knowledgable function
		String language = "";
		if (inputString.equals(""))
			return model;
		
		logger.debug("### Read Model from String");
		System.out.println("Reading Model from String ...");

		try {
			BufferedReader br = new BufferedReader(
					new StringReader(inputString));
			language = guessLanguage(br);
			br.close();
			
			language = language.toUpperCase();
	
			// FIXME  shouldn't that be impossible?
			if (!checkLanguage(language, knownInputLanguages)) {
				System.out.println("Unknown Input-Language "+ language +
						". Known are:\n" +
						ParseRDF.arrayToString(knownInputLanguages, " "));
				System.exit(1);
			}
			String urlbase = "";
			if (filename != null && (filename.startsWith("http:") || filename.startsWith("https:")))
				urlbase = filename;
			model.read(new ByteArrayInputStream(inputString.getBytes(StandardCharsets.UTF_8)),
				urlbase, language);	
		} catch (Exception e) {
			System.out.println("Error reading model from string.\n"+e.toString()+
					"\n input was: "+inputString);
			e.printStackTrace();
			return null;
		}
		return model;
	}
	
	public static String readFileIntoString(String filename) {
		BufferedReader br;
		StringBuffer s = new StringBuffer();
		
		try {
			
			if (!filename.startsWith("http")){
				FileReader fr = new FileReader(new File(filename));
				br = new BufferedReader(fr);
			}
			else {
				br = getHTTPReaderWithNegotiation(filename);
			}
			String buffer;
			while ((buffer = br.readLine()) != null)
				s.append(buffer+"\n");
					
			br.close();
		}
		catch (Exception e) {
			System.out.println("Error accessing file: "+filename+"\n"+e.toString());
			e.printStackTrace();
			return null;
		}
		return s.toString();
	}

	/* ============== Methods for Query processing =================*/

	/**
	 * Perform a specified Query.
	 * 
	 */
	public Object executeSPARQLQuery(String querystring) {
		QueryExecution qexec = null;
		if (inferenceSupport  || asWebService) {
			// we have to check if we are given a FROM or FROM NAMED clause
			// to load additional ontologies at runtime.
			// if we want to produce a RDF-Graph as answer, we need to
			// parse the query and load the ontology(ies)
			querystring = parseQuery(querystring);
			// with no FROM line, parseQuery prepared no model
			if (model == null)
				prepareModel(reasonerAddress, inputLanguage);
		}
		
		System.out.println("----------------------------------------");
		if (querystring.toUpperCase().startsWith("ASK")
				|| querystring.toUpperCase().startsWith("CONSTRUCT")) {
			// the ASK and CONSTRUCT patterns below expect a preceding newline,
			// so we need to manipulate the query
			querystring = "\n"+querystring;
		}	
		Pattern askPattern = 
			Pattern.compile("\\n\\s*ASK\\s", Pattern.CASE_INSENSITIVE);
		Matcher askMatcher = askPattern.matcher(querystring);

		Pattern constructPattern = 
			Pattern.compile("\\n\\s*CONSTRUCT\\s", Pattern.CASE_INSENSITIVE);
		Matcher constructMatcher = constructPattern.matcher(querystring);
		
		if (askMatcher.find()) {
			logger.debug("### Executing ASK-query");
			System.out.println("Executing SPARQL-ASK-query \n"+
					querystring.replaceAll("\n\\s*\n","\n"));
			try {
				Query qu = QueryFactory.create(querystring, 
			            Syntax.syntaxARQ);
				if (!model.isEmpty())
					qexec = QueryExecutionFactory.create(qu, model);
				else
					qexec = QueryExecutionFactory.create(qu);
				if (qexec.execAsk()) {
					System.out.println("Answer: True.");
					return "Answer: True.";
				}
				else {
					System.out.println("Answer: False.");
					return "Answer: False.";
				}
			} 
			catch (QueryException qe) {
				System.out.println("Error.");
				qe.printStackTrace();
				return null;
			}
			finally {
				if (qexec != null)
					qexec.close();
			}
		}
		else if (constructMatcher.find()) {
			logger.debug("### Executing CONSTRUCT-query");
			System.out.println("Executing SPARQL-CONSTRUCT-query \n"+
					querystring.replaceAll("\n\\s*\n","\n"));
			try {
				Query qu = QueryFactory.create(querystring, "", 
			            Syntax.syntaxARQ);
				
				
				if (!model.isEmpty())
					qexec = QueryExecutionFactory.create(qu, model);
				else
					qexec = QueryExecutionFactory.create(qu);

				Model constrModel = qexec.execConstruct();
				return constrModel;
			}
			catch (QueryException qe) {
				System.out.println("Error: "+qe.toString());
				qe.printStackTrace();
				return null;
			}
			finally {
				if (qexec != null)
					qexec.close();
			}
		}
		else if ("sparql query".equals(querystring) || "".equals(querystring)) {
			return null;
		}
		else {
			logger.debug("### Executing SELECT-query");
			try {
				System.out.println("Executing SPARQL-query \n"+
						querystring.replaceAll("\n\\s*\n","\n"));
				Query qu = QueryFactory.create(querystring, "", 
			            Syntax.syntaxARQ);
				if (model != null && !model.isEmpty())
					qexec = QueryExecutionFactory.create(qu, model);
				else
					qexec = QueryExecutionFactory.create(qu);
				ResultSet results = ResultSetFactory.copyResults(qexec.execSelect());
				return results;
			} catch (Exception e) {
				System.out.println("Query failure: "+ e.toString());
				e.printStackTrace();
				return null;
			}
			finally {
				if (qexec != null)
					qexec.close();
			}
		}
	}

	/**
	 * checks for a FROM or FROM NAMED part in the query and loads
	 * the stated ontology.
	 * FROM as well as FROM NAMED need to be followed by a url in angle
	 * brackets <...>
	 * If FROM NAMED is used, the query is returned unchanged.
	 * @return queryString with removed FROM part(s).
	 */
	private String parseQuery(String queryString) {
		if (queryString.toUpperCase().contains("FROM NAMED")) {
			// FIXME: we should only warn for duplicate statements
			if (inputFiles != null && !inputFiles.isEmpty()) {
				System.out.println("WARNING: If you use FROM NAMED in the query, do not\n"+
					            "         add any other ontology files by use of the\n" +
					            "         -if command line switch. Rather, use the\n" +
					            "         FROM-clause in the query to load additional data.");
			}
			return queryString;
		}
		if (inputFiles == null)
			inputFiles = new Vector<>();
		
		// looking for FROM-parts and load the named file
		String regExpression = "(\n[^#\n]*)FROM\\s*<.*?>";
		Pattern regexPattern = Pattern.compile(regExpression, Pattern.CASE_INSENSITIVE);
		Matcher  regexMatcher = regexPattern.matcher(queryString);
	
		boolean found = false;
		while (regexMatcher.find()) {
			found = true;
			// getting file name
			String filename = getFileName(regexMatcher);
			

			// checking if this file has already been loaded in prepareModel ???
			inputFiles.addElement(filename);
		}
			
		if (found) { 
			// FIXME for FROM NAMED it won't work, since if Model is non-empty
	        // it is also the default model for the query. Then the GRAPHs
			// within the model won't be selected (but rather be part of the default model?)
			queryString = regexMatcher.replaceAll("$1");
			prepareModel(reasonerAddress, inputLanguage);
		}
		
		return queryString;		
	}

	/**
	 * In query mode we want to guess the main target of a query.
	 * 
	 * @param queryString
	 */
	public static String getFirstInputFile(String queryString) {
		String filename = null;
		// looking for FROM-parts
		String regExpression = "\n[^#]*FROM\\s*<.*?>";
		Pattern regexPattern = Pattern.compile(regExpression, Pattern.CASE_INSENSITIVE);
		Matcher  regexMatcher = regexPattern.matcher(queryString);
	
		if (regexMatcher.find()) {
			// getting file name
			filename = getFileName(regexMatcher);
		}
		
		return filename;
	}

	private static String getFileName(Matcher regexMatcher) {
		String fileName;
		String match = regexMatcher.group();
		logger.debug("### parseQuery: Found match: "+match);
		int startpos = match.indexOf("<");
		int endpos = match.lastIndexOf(">");
		fileName = match.substring(startpos+1, endpos);
		if (!fileName.startsWith("file:") && !fileName.startsWith("http:") && !fileName.startsWith("https:"))
			fileName = "file:"+fileName;
		return fileName;
	}
	
	
	/* ============= Methods for guessing the input language =======*/
	
	/**
	 * Guesses the language of a model based on the start
	 * of a single line (sloppy!)
	 * The language information from the url or header is normally
	 * not useful since it is given as text/rdf,turtle or text/rdf,N3... 
	 * 
	 *
	 * @param   modelString 
	 * @return  the guessed language, or null for blank and comment lines
	 */
	
	public static String guessLanguage(String modelString) {
		int offset = 0;
		String language = null;

		// skips all whitespaces at the beginning:
		while(offset < modelString.length() && Character.isWhitespace(modelString.charAt(offset)))
			offset++;

		if (offset >= modelString.length())
			return null;
		
		if (modelString.startsWith("#")) {
			return null;
		}
		
		if (modelString.charAt(offset) == '<' && (modelString.length() >= 4)) {
			// could be any other xml??? nope!
			if (modelString.regionMatches(true, offset+1, "!--", 0, 3))
				language = "RDF/XML";		
			else if (modelString.regionMatches(true, offset+1, "?XML", 0, 4))
				language = "RDF/XML";		
			else if (modelString.regionMatches(true, offset+1, "RDF:RDF", 0, 7))
				language = "RDF/XML";
			else if (modelString.regionMatches(true, offset+1, "!DOCTYPE", 0, 8))
				language = "RDF/XML";
			else 
				language = "N3";
		}
		else language = "N3";
		
		return language;
	}

	/**
	 * we have to use readers for consistent usage with http-readers 
	 * @param br
	 * @return the language guessed from the first line that allows a guess
	 */
	public static String guessLanguage(BufferedReader br) {
		try {
			String line ="";
			String language;
			while ((line = br.readLine()) != null) {
				if ((language = guessLanguage(line)) != null) {
					System.out.println("Assuming Language: "+language);
					return language;
				}
			}
		} catch (Exception e) {
			System.out.println("Couldn't read from address");
		}
		return null;
	}

}
